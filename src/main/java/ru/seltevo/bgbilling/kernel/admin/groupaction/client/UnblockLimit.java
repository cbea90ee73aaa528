/*
 * Provides a group-operation panel that unblocks contract limits for a set of contracts, letting
 * the user check contract groups to leave out. The group list comes from one admin
 * GetContractGroupList request. Its document is cached in doc on first use, so later reloads, such
 * as toggling the checkbox, only re-filter it without another round trip. setData and the checkbox
 * both call getGroups. doItemOperation gathers the checked groups and sends them as mids with the
 * contract ids in a ContractGroupOperation request of type unblockLimit.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * 
 * Разблокировка лимита.
 *
 */
public class UnblockLimit
    extends ContractGroupOperation.ContractGroupOperationItem
{
    /**
     * Created in jbInit rather than at declaration, so it stays null until jbInit has run.
     */
    private BGControlPanelListSelect groups;
    private JCheckBox showOnlyUsing = new JCheckBox("Только используемые", false);
    /**
     * Cached server reply, null until the first getGroups call fetches it.
     */
    private Document doc;

    public UnblockLimit()
    {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception
    {
        groups = new BGControlPanelListSelect();
        JPanel groupPanel = new JPanel(new GridBagLayout());
        groupPanel.setBorder(new BGTitleBorder(" Не производить разблокировку для групп "));
        groupPanel.setMinimumSize(new Dimension(180, 200));
        groupPanel.setPreferredSize(new Dimension(180, 200));

        groupPanel.add(showOnlyUsing, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        // Saves the checked ids before the list is rebuilt and checks them again afterwards. This
        // way toggling the filter keeps the user's choice for groups that are still listed.
        showOnlyUsing.addActionListener((e) -> {
            List<String> selected = getSelectedIdList();
            getGroups(showOnlyUsing.isSelected());

            selectByIds(Utils.toString(selected));
        });

        groupPanel.add(groups, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        add(getTextArea("Изменяется таблица contract_limit_manage_mode"), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        add(groupPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }


    @Override
    protected void setData()
    {
        getGroups(showOnlyUsing.isSelected());
    }

    @Override
    protected boolean doItemOperation(String cids)
    {
        List<String> ids = new ArrayList<String>();
        // Casts the list's model to reach each item's selection flag; only checked items are
        // collected.
        DefaultListModel<BGUListItem> model = (DefaultListModel<BGUListItem>) groups.getList().getModel();

        for (int i = 0; i < model.getSize(); i++)
        {
            BGUListItem item = model.elementAt(i);

            if (item.isSelected())
                ids.add(item.getIdStr());
        }

        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractGroupOperation");
        request.setAttribute("type", "unblockLimit");
        request.setAttribute("cids", cids);
        // Checked group ids, which the panel title marks as groups to skip; the list is empty when
        // nothing is checked.
        request.setAttribute("mids", Utils.toString(ids));

        return ClientUtils.checkStatus(TransferManager.getDocument(request));
    }

    @Override
    protected String getOperationTitle()
    {
        return "Разблокировка лимита";
    }

    private void getDocument()
    {
        Request req = new Request();
        req.setModule("admin");
        req.setAction("GetContractGroupList");

        doc = TransferManager.getDocument(req);
    }

    private void getGroups(boolean showOnlyUsing)
    {
        try
        {
            // Fetches only once, and every later call reuses the same document, so the list is not
            // refreshed from the server while this panel exists.
            if (doc == null)
                getDocument();

            Element data;
            Element el;

            // Leaves the model untouched and returns when there is no //table/data element, no
            // list, or no rows.
            if ((data = XMLUtils.selectElement(doc, "//table/data")) != null && groups.getList() != null)
            {
                DefaultListModel<BGUListItem> model = groups.getListModel();
                if (data != null && data.hasChildNodes())
                {
                    // rebuild the list instead of appending to the previous contents
                    model.clear();
                    NodeList nodes = data.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        el = (Element) nodes.item(i);

                        // Rows whose f3 is "true" are always skipped; with the filter on, only
                        // rows whose f1 is "true" remain. Each item takes f0 as its id and f2 as
                        // its title. For example, a row with f1="false" and f3="false" is dropped
                        // with the filter on and kept with it off.
                        if (!"true".equals(XMLUtils.getAttribute(el, "f3", "false")))
                            if (!showOnlyUsing || "true".equals(XMLUtils.getAttribute(el, "f1", "false")))
                                model.addElement(new BGUListItem(XMLUtils.getAttribute(el, "f0", null), XMLUtils.getAttribute(el, "f2", null)));
                    }
                }
                else
                    return;
            }
            else
                return;
        }
        catch (Exception e)
        {
            // Any failure while fetching or reading the document is reported in a dialog instead
            // of being thrown to the caller.
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Converts the list control's value string into ids. It pairs with selectByIds, which takes
     * the string form built by Utils.toString.
     */
    public List<String> getSelectedIdList()
    {
        return Utils.toList(groups.getListValues());
    }

    public void selectByIds(String ids)
    {
        groups.setListValues(ids);
    }
}
