/*
 * Shows and edits the links between port ranges and services for the NAS given by getId(). The
 * toolbar and table double-click drive newItem, editItem, copyItem and deleteItem, which fill a
 * hidden editor panel or send a delete. The editor's OK/Cancel panel ends each edit: OK sends the
 * fields through saveItem, then the editor is always hidden and setData reloads the table.
 * editingId is the state shared between opening the editor and saving: 0 for new or copied
 * entries, the row id when editing.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

public class ServicePortLinkEditor extends BGPanel {
    /**
     * Row id the editor is bound to and sent as "id" on save; newItem and copyItem set it to 0,
     * editItem sets it to the selected row's id.
     */
    private int editingId;

    BGDialogToolBar dialogToolBar = new BGDialogToolBar();

    JScrollPane tableScrollPane = new JScrollPane();
    BGTable table = new BGTable();

    JPanel editor = new JPanel(new GridBagLayout());

    JTextField port_from = new JTextField();
    JTextField port_to = new JTextField();
    JComboBox<ComboBoxItem> servicesList = new JComboBox<ComboBoxItem>();

    JLabel portRangeLabel = new JLabel();
    JLabel portDashLabel = new JLabel();

    BGButtonPanelOkCancel editorButtonPanel = new BGButtonPanelOkCancel();
    JLabel serviceLabel = new JLabel();

    /**
     * An exception from jbInit is only shown in a dialog, so the toolbar and table below are still
     * configured.
     */
    public ServicePortLinkEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Toolbar buttons are routed through action, which dispatches on the command names
        // registered on the next line.
        dialogToolBar.setDefaultButtons(this::action);
        dialogToolBar.setToolBar(new String[]{"newItem", "editItem", "separator", "copyItem", "deleteItem"});
        dialogToolBar.setFloatable(false);
        table.setHeader(ClientUtils.getRBName(this), "0");
        editor.setVisible(false);
    }

    private void jbInit() throws Exception {
        editor.setBorder(new BGTitleBorder("Редактор"));

        port_to.setPreferredSize(new Dimension(60, 20));
        port_to.setToolTipText("");
        port_to.setText("");
        port_from.setMinimumSize(new Dimension(4, 20));
        port_from.setPreferredSize(new Dimension(60, 20));
        port_from.setText("");
        portRangeLabel.setText("Диапазон портов:");
        portDashLabel.setFont(new Font("Dialog", Font.BOLD, 20));
        portDashLabel.setText("-");
        editorButtonPanel.addActionListener(e -> editorButtonPanel_actionPerformed(e));
        serviceLabel.setVerifyInputWhenFocusTarget(true);
        serviceLabel.setText("Услуга:");
        // Row 0 of the editor holds six grid columns in order: range label, from field, dash, to
        // field, service label, services combo; the button panel spans all six in row 1.
        editor.add(port_from, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        editor.add(port_to, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        editor.add(servicesList, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        tableScrollPane.getViewport().add(table, null);

        editor.add(portRangeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        editor.add(portDashLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        editor.add(editorButtonPanel, new GridBagConstraints(0, 1, 6, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        editor.add(serviceLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        this.setLayout(new GridBagLayout());
        this.add(dialogToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(tableScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(editor, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Clicks on the table handled by handleLDMouseClicked open the selected row the same way
        // the edit button does.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editItem());
    }

    @Override
    public void setData() {
        Request request = new Request();

        request.setAction("GetNasServices");
        request.setModule(module);
        request.setAttribute("nas_id", getId());

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(doc)) {
            setDocument(doc);
        }
    }

    @Override
    public void setDocument(Document doc) {
        table.updateData(XMLUtils.getNode(doc, "table"));
    }


    private void action(ActionEvent e) {
        String command = e.getActionCommand();

        if (command.equals("newItem"))
            newItem();
        else if (command.equals("copyItem"))
            copyItem();
        else if (command.equals("deleteItem"))
            deleteItem();
        else if (command.equals("editItem"))
            editItem();
    }

    @Override
    public void newItem() {
        editor.setVisible(true);
        editingId = 0;
        buildServicesCombo(null);
    }

    @Override
    public void editItem() {
        editingId = ClientUtils.getRowId(table);
        if (editingId != 0) {
            copyDataToEditor();
            editor.setVisible(true);
        }
    }

    /**
     * Services come from the contract module's ModuleServices action for this module id; if the
     * status check fails the combo keeps its previous model, or stays empty the first time, which
     * saveItem then reports.
     */
    private void buildServicesCombo(String selectedSid) {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ModuleServices");
        request.setModuleId(getModuleId());

        Document doc = null;
        // The reply is assigned inside the condition so the same document is both status-checked
        // and read for its "services" node.
        if (ClientUtils.checkStatus(doc = getDocument(request))) {
            servicesList.setModel(ClientUtils.buildComboBox(XMLUtils.getNode(doc, "services"), selectedSid));
        }
    }


    @Override
    public void copyItem() {
        int id = ClientUtils.getRowId(table);
        if (id != 0) {
            copyDataToEditor();
            editingId = 0;
            editor.setVisible(true);
        }
    }

    private void copyDataToEditor() {
        // Splits the port text in column 1 on dashes and trims each part; for example "1000 -
        // 2000" gives "1000" and "2000", while "1000" alone leaves port2 null, and setText(null)
        // then clears the to field.
        int row = table.getSelectedRow();

        String ports = (String) table.getValueAt(row, 1);
        String sid = (String) table.getValueAt(row, 3);
        String port1 = null;
        String port2 = null;

        StringTokenizer st = new StringTokenizer(ports, "-");
        if (st.hasMoreTokens())
            port1 = st.nextToken().trim();
        if (st.hasMoreTokens())
            port2 = st.nextToken().trim();

        // Column 3 holds the service id, which preselects that service in the rebuilt combo.
        buildServicesCombo(sid);

        port_from.setText(port1);
        port_to.setText(port2);
    }

    @Override
    public void deleteItem() {
        int id = ClientUtils.getRowId(table);
        if (id != 0) {
            Request request = new Request();
            request.setModule(module);
            request.setAttribute("id", id);
            request.setAction("DeleteNasService");

            if (ClientUtils.checkStatus(getDocument(request)))
                setData();
        }
    }


    /**
     * Whatever button was pressed and whether the save succeeded, the editor is hidden and the
     * table reloaded afterwards.
     */
    void editorButtonPanel_actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (BGButtonPanelOkCancel.OK.getActionCommand().equals(command))
             saveItem();

        editor.setVisible(false);
        setData();
    }

    /**
     * Port texts are sent as typed, with no parsing or range check on the client.
     */
    private void saveItem() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateNasService");
        request.setAttribute("nas_id", getId());
        request.setAttribute("id", editingId);
        request.setAttribute("port1", port_from.getText());
        request.setAttribute("port2", port_to.getText());
        // An empty combo, whose getSelectedItem returns null, reports an error and skips the save; that
        // happens when the service list failed to load.
        ComboBoxItem selected = (ComboBoxItem)servicesList.getSelectedItem();
        if (selected == null) {
            ClientUtils.showErrorMessageDialog("Выберите услугу!");
            return;
        }
        // The service id sent is the object held by the selected ComboBoxItem.
        request.setAttribute("sid", selected.getObject());

        // The editor is hidden here on success, although the calling handler hides it in every
        // case anyway.
        if (ClientUtils.checkStatus(getDocument(request)))
            editor.setVisible(false);
    }
}
