/*
 * Edits a contract parameter that links servicing persons to addresses, with a list of persons on
 * the left and an address list with check boxes on the right. On build, it requests "ServiceList"
 * from the contract module and fills the person list plus parameterList, where each address is one
 * Properties object holding id, sid (the owning person) and title. Selecting a person shows the
 * free addresses together with that person's own, and toggling a check box rewrites sid on the
 * shared Properties objects. doApply groups the address ids by person id and sends the resulting
 * map to the contract service, then publishes a tree update event.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrServicingPerson;

/**
 * Диалог для редактирования параметров типа {@link ContractParamType#SERVICE}.
 */
public class ContractParamServiceEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    /**
     * Id of the selected person as text; it stays null until a person is selected, and address
     * changes are ignored while it is null.
     */
    private String service_id=null;
    /**
     * The address list items refer to these same Properties objects, so check-box changes land
     * here and are what doApply reads.
     */
    private Vector<Properties> parameterList=new Vector<Properties>();
    /**
     * Reassigned from the person list's current model on each selection change.
     */
    private DefaultListModel<BGUListItem> listModel = new DefaultListModel<>();
    private JList<BGUListItem> serviceList=new JList<>(listModel);

    private BGControlPanelListSelect addressPanel = new BGControlPanelListSelect();

    public ContractParamServiceEditorDialog(String title, ContractParamEditorData data)
    {
        super(title, data);
    }

    @Override
    public void doDialogPanel()
    {
        panel.add(new BGTitleLabel(data.parameterTitle),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(getServicePanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

        // The response carries both the person list and the address list for this contract and
        // parameter, and is handed to setDocument.
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ServiceList");
        request.setContractId(data.contractId);
        request.setAttribute("pid", data.parameterId);
        setDocument(TransferManager.getDocument(request));
    }

    @Override
    public boolean doApply()
            throws Exception
    {
        // Maps a person id to the ids of the addresses assigned to that person.
        Map<Integer, List<Integer>> value = new HashMap<>();
        for (int i=0; i < parameterList.size(); i++)
        {
            Properties prop=parameterList.elementAt(i);
            // Both ids default to -1, so an address with sid "0", a missing or non-numeric sid, or
            // a missing id fails the check below and is left out. For example, {id=5,sid=3},
            // {id=7,sid=3} and {id=9,sid=0} give {3:[5,7]}.
            int servicePersonId=Utils.parseInt(prop.getProperty("sid"), -1);
            int attrAddressId=Utils.parseInt(prop.getProperty("id"), -1);

            if (servicePersonId>0 && attrAddressId>0) {
                if(value.get(servicePersonId) != null) {
                    value.get(servicePersonId).add(attrAddressId);
                } else {
                    List<Integer> addressIds = new ArrayList<>();
                    addressIds.add(attrAddressId);
                    value.put(servicePersonId, addressIds);
                }
            }
        }

        // The map is sent even when it is empty, which is the case when no address is assigned.
        data.clientContext.getWebService(ContractService.class, 0).contractParameterUpdate(
                data.contractId, new EntityAttrServicingPerson(data.contractId, data.parameterId, (HashMap) value));

        // публикуем событие
        EventBus.publish(new UpdateContractTreeEvent(0, data.contractId));
        return true;
    }

    private JPanel getServicePanel()
    {
        // With single selection, the minimum selection index read later is the selected person.
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serviceList.addListSelectionListener(e -> serviceList_valueChanged(e));

        JPanel servicePanel = new JPanel(new GridBagLayout());
        servicePanel.setBorder(new BGTitleBorder(" Обслуживающие лица "));
        servicePanel.add(BGSwingUtilites.wrapScrollPane(serviceList, 300, 200),
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        Dimension dimension = new Dimension(400, 200);

        addressPanel.setBorder(new BGTitleBorder(" Адреса "));
        addressPanel.addPropertyChangeListener(e -> addressPanel_propertyChange(e));
        addressPanel.setMinimumSize(dimension);
        addressPanel.setPreferredSize(dimension);

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(servicePanel,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(addressPanel,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    public void setDocument(Document doc)
    {
        // If the status check fails, the lists keep their current contents.
        if (ClientUtils.checkStatus(doc))
        {
            try
            {
                ClientUtils.buildList(serviceList, XMLUtils.selectNode(doc, "//serviceList"));

                // Emptied because no person is selected yet.
                addressPanel.getList().setModel(new DefaultListModel<BGUListItem>());

                // A new vector is created, so objects from an earlier document are not carried
                // over.
                parameterList=new Vector<Properties>();

                Element node=XMLUtils.selectElement(doc, "//parameterList");
                // A missing or empty node leaves parameterList empty.
                if (node!=null && node.hasChildNodes())
                {
                    for (Element item : XMLUtils.elements(node.getChildNodes()))
                    {
                        Properties prop=new Properties();
                        // Missing attributes come back as null, which Properties rejects, so
                        // they are left unset and read back with their defaults.
                        setIfPresent(prop, "id", XMLUtils.getAttribute(item, "id", null));
                        setIfPresent(prop, "sid", XMLUtils.getAttribute(item, "sid", null));
                        setIfPresent(prop, "title", XMLUtils.getAttribute(item, "title", null));
                        parameterList.addElement(prop);
                    }
                }
            }
            catch (Exception e)
            {
                // Wraps any parse failure as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    private static void setIfPresent(Properties prop, String key, String value)
    {
        if (value != null)
        {
            prop.setProperty(key, value);
        }
    }

    private void serviceList_valueChanged(ListSelectionEvent e)
    {
        listModel = (DefaultListModel) serviceList.getModel();
        DefaultListModel<BGUListItem> model;
        // Clearing the selection leaves the address list as it was.
        if (! serviceList.isSelectionEmpty())
        {
            int index=serviceList.getMinSelectionIndex();
            BGUListItem li=listModel.elementAt(index);

            service_id=(String)li.getAttribute("id");

            // The address model is rebuilt only when the person has an id and there is at least
            // one address; otherwise the list shown before stays in place.
            if (service_id!=null && parameterList!=null && parameterList.size()>0)
            {
                model=new DefaultListModel<BGUListItem>();
                for (int i=0; i<parameterList.size(); i++)
                {
                    Properties prop=parameterList.elementAt(i);

                    String sid = prop.getProperty("sid",  null);
                    boolean check=service_id.equals(sid);
                    // Shows unowned addresses (no sid, or "0") plus those owned by the selected
                    // person, checked; other persons' addresses are hidden. Selecting person 3
                    // shows sid 3 checked, sid 0 unchecked, and hides sid 4.
                    if (sid == null || check || "0".equals(sid))
                    {
                        // Each item carries its Properties under "prop" so the change handler can
                        // write back to it; the item id is always 0.
                        BGUListItem item=new BGUListItem(0, prop.getProperty("title", "-"));
                        item.setSelected(check);
                        item.setAttribute("prop", prop);
                        model.addElement(item);
                    }
                }

                addressPanel.getList().setModel(model);
            }
        }
    }

    void addressPanel_propertyChange(PropertyChangeEvent e)
    {
        if (service_id == null)
        {
            return;
        }

        // Every visible item is rewritten: a checked item takes the selected person's id and an
        // unchecked item goes back to "0", freeing it. Addresses of other persons are never
        // visible, so they are left untouched.
        if ("itemChange".equals(e.getPropertyName())){
            DefaultListModel<BGUListItem> model= (DefaultListModel) addressPanel.getList().getModel();
            for (int i = 0; i < model.getSize(); i++)
            {
                BGUListItem item=   model.getElementAt(i);
                Properties prop= (Properties) item.getAttribute("prop");
                prop.setProperty("sid", item.isSelected() ? service_id : "0");
            }
        }
    }
}
