/*
 * Swing panel for a group operation that adds the given contracts to chosen contract groups, or
 * removes them from those groups. jbInit builds two mode buttons that exclude each other and a
 * group list with a filter checkbox. setData fills the list from the admin GetContractGroupList
 * reply, which is fetched once and kept in doc. doItemOperation reads the mode and the checked
 * groups and sends one contract ContractGroupOperation request for the supplied cids. The filter
 * checkbox rebuilds the list from the same cached reply and does not ask the server again.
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
import javax.swing.JRadioButton;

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
 * Операция добавления или удаления контрактов в/из группы(ы).
 */
public class AddContractGroup extends ContractGroupOperation.ContractGroupOperationItem {

    /**
     * Checkable list of groups. getGroups clears and refills its model, and the ids of its checked
     * items become the mids attribute.
     */
    private BGControlPanelListSelect groups = new BGControlPanelListSelect();
    /**
     * The add and del buttons are not in a ButtonGroup. The listeners in jbInit keep exactly one
     * of them selected, and add starts selected.
     */
    private JRadioButton add = new JRadioButton("Добавить", true);
    private JRadioButton del = new JRadioButton("Удалить", false);
    private JCheckBox showOnlyUsing = new JCheckBox("Только используемые", false);

    /**
     * Cached server reply holding the group table. Once it is set it is reused, so this instance
     * never sees later changes on the server.
     */
    private Document doc;

    public AddContractGroup() {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception {
        // панель для кнопок
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(add, new GridBagConstraints(0, 0, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        buttonPanel.add(del, new GridBagConstraints(1, 0, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        // Clicking a standalone JRadioButton toggles it, so the first line only keeps the new
        // state and the second sets del to the opposite. Clicking add while it is already selected
        // therefore switches the mode to delete.
        add.addActionListener(e -> {
            add.setSelected(add.isSelected());
            del.setSelected(!add.isSelected());
        });

        del.addActionListener(e -> {
            del.setSelected(del.isSelected());
            add.setSelected(!del.isSelected());
        });

        //------------------------------------------------------
        // панель со списком групп
        JPanel groupPanel = new JPanel(new GridBagLayout());
        groupPanel.setBorder(new BGTitleBorder(" Группы договоров "));

        groupPanel.setMinimumSize(new Dimension(180, 200));
        groupPanel.setPreferredSize(new Dimension(180, 200));

        groupPanel.add(showOnlyUsing, new GridBagConstraints(0, 0, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        // Refilling the model drops the checks, so the checked ids are read first and restored
        // after the list is rebuilt with or without the filter.
        showOnlyUsing.addActionListener(e -> {
            try {
                List<String> selectedItems = getSelectedIdList();
                getGroups(showOnlyUsing.isSelected());
                selectByIds(Utils.toString(selectedItems));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        groupPanel.add(groups, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        //------------------------------------------------------

        add(buttonPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        add(groupPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    /**
     * Получает у сервера список id и названий групп договоров.
     */
    @Override
    protected void setData() {
        try {
            getGroups(showOnlyUsing.isSelected());
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Отправляет на сервер запрос на добавление/удаление договоров в выбранные группы
     * @param cids список идентификаторов договоров
     */
    @Override
    protected boolean doItemOperation(String cids) {
        Request req = new Request();
        req.setModule("contract");
        req.setAction("ContractGroupOperation");
        // Only one of the two buttons is selected at a time, so type gets one of the two values.
        if(add.isSelected())
            req.setAttribute("type", "addToGroup");
        if(del.isSelected())
            req.setAttribute("type", "deleteFromGroup");
        req.setAttribute("cids", cids);

        List<String> groupList = new ArrayList<String>();

        // проверяем какие группы выбраны
        DefaultListModel<BGUListItem> model = groups.getListModel();
        // Walks the whole model and collects the id of each item whose own selected flag is set.
        // For example, checked items with ids 3 and 7 give a two-element list, which is joined by
        // Utils.toString into mids.
        for (int i = 0; i < model.getSize(); i++) {
            BGUListItem item = model.elementAt(i);
            if(item.isSelected()) {
                groupList.add(item.getIdStr());
            }
        }
        req.setAttribute("mids", Utils.toString(groupList));
        return ClientUtils.checkStatus(TransferManager.getDocument(req));
    }

    /**
     * Возвращает заголовок операции.
     */
    @Override
    protected String getOperationTitle() {
        return "Добавление/Удаление договоров в группу/из группы";
    }

    private void getDocument() {
        Request req = new Request();
        req.setModule("admin");
        req.setAction("GetContractGroupList");
        doc = TransferManager.getDocument(req);
    }

    /**
     * When enabled is true, only rows whose f1 attribute is the string "true" are kept, and a
     * missing f1 counts as "false". When it is false, every row is kept. Each kept row becomes a
     * list item with its id from f0 and its name from f2.
     */
    private void getGroups(boolean enabled) throws Exception {
        // The reply is requested only on the first call; setData and the filter listener both go
        // through here.
        if(doc == null) {
            getDocument();
        }
        Element node = XMLUtils.selectElement(doc, "//table/data");
        DefaultListModel<BGUListItem> model = groups.getListModel();
        model.clear();
        if(node != null && node.hasChildNodes()) {
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Element item = (Element) list.item(i);
                if(!enabled || "true".equals(XMLUtils.getAttribute(item, "f1", "false"))) {
                    String name = XMLUtils.getAttribute(item, "f2", null);
                    String moduleId = XMLUtils.getAttribute(item, "f0", null);
                    model.addElement(new BGUListItem(moduleId , name));
                }
            }
        }
    }

    /**
     * Ids of the checked groups as strings, used with selectByIds to keep the checks across a
     * refill.
     */
    public List<String> getSelectedIdList() {
        return Utils.toList(groups.getListValues());
    }

    public void selectByIds(String sids) {
        groups.setListValues(sids);
    }
}
