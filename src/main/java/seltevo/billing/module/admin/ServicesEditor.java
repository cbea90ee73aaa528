/*
 * Lists services for the module id from getId() in a table and edits one at a time in an inline
 * editor holding a title field and an in-use checkbox. Each server call is an XML Request built
 * with the module and an action name and sent through TransferManager.getDocument; a reply is used
 * only when ClientUtils.checkStatus accepts it. selectedId carries the record being edited from
 * editItem or newItem to updateData, and the value "new" marks a creation. A listener reloads the
 * table whenever the editor panel goes from shown to hidden, so save and cancel both end in a
 * refresh.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.table.sorter.BGUTableRowSorter;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

public class ServicesEditor
    extends BGPanel
    implements ActionListener {
    /**
     * Sent as "id" by updateData: taken from column 0 of the selected row in editItem, or set to
     * "new" by newItem.
     */
    private String selectedId = null;

    BGButtonPanelOkCancel buttonPanel = new BGButtonPanelOkCancel();
    BGDialogToolBar toolBar = new BGDialogToolBar();
    JTextField title = new JTextField();
    JCheckBox isusing = new JCheckBox("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f");
    JPanel editorPanel = new JPanel(new GridBagLayout());
    /**
     * Column 0 holds the id string, column 1 the title string and column 2 the in-use Boolean, as
     * the casts in editItem expect.
     */
    BGTable services = new BGTable();

    public ServicesEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Header layout "4" is looked up in the resource bundle named for this class.
        String rbName = ClientUtils.getRBName(this);
        // init table
        services.setHeader(rbName, "4"); // код услуги, полное название,
                                         // используется

        services.setRowSorter(new BGUTableRowSorter<>(services.getModel()));

        // This panel is passed as the toolbar target for the new, edit and delete buttons.
        toolBar.setDefaultButtons(this, BGDialogToolBar.ButtonData.NEW_ITEM, BGDialogToolBar.ButtonData.EDIT_ITEM,
                BGDialogToolBar.ButtonData.DELETE_ITEM);
        // update data after record hide
        editorPanel.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                setData();
            }
        });

        // A table mouse event registered through handleLDMouseClicked opens the selected row in
        // the editor.
        BGSwingUtilites.handleLDMouseClicked(services ,e->editItem());
    }

    private void jbInit()
            throws Exception {
        editorPanel.setBorder(new BGTitleBorder(" \u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 "));
        // Height fixed at 24 px; the tiny width lets the horizontal fill decide the field's width.
        title.setMinimumSize(new Dimension(4, 24));
        title.setPreferredSize(new Dimension(4, 24));
        title.setText("");
        // The OK, cancel and reset commands are routed to buttonPanelActionPerformed.
        buttonPanel.addActionListener(e -> buttonPanelActionPerformed(e));
        toolBar.setFloatable(false);
        editorPanel.add(title, new GridBagConstraints(0, 0, 1, 1, 1, 0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 0, 10), 0, 0));
        editorPanel.add(isusing, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 0, 10), 0, 0));
        editorPanel.add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.BOTH,
                new Insets(10, 10, 10, 10), 0, 0));

        this.setLayout(new GridBagLayout());
        // Toolbar in row 0, table in row 1 taking all extra space, editor in row 2 below the
        // table.
        this.add(toolBar,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 5, 5, 5), 0, 0));
        this.add(editorPanel,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.add(new JScrollPane(services),
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 5, 0, 5), 0, 0));
    }

    /**
     * "reset" reloads the editor from the selected row, dropping unsaved edits; "ok" saves;
     * "cancel" hides the editor, which triggers a reload through the component listener.
     */
    void buttonPanelActionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        if ("reset".equals(actionCommand)) {
            editItem();
        } else if ("ok".equals(actionCommand)) {
            updateData();
        } else if ("cancel".equals(actionCommand)) {
            editorPanel.setVisible(false);
        }
    }

    /**
     * Returns the id in column 0 of the selected row, or null when nothing is selected.
     */
    private String getSelectedId() {
        String result = null;
        int pos = services.getSelectedRow();
        if (pos > -1) {
            result = (String) services.getValueAt(pos, 0);
        }
        return result;
    }

    @Override
    public void setData() {
        // Requests the services list for this module id; setDocument loads it only if the reply
        // status passes.
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetServices");
        request.setAttribute("mid", getId());
        setDocument(TransferManager.getDocument(request));
    }

    private void updateData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateService");
        request.setAttribute("title", title.getText());
        request.setAttribute("mid", getId());
        request.setAttribute("id", selectedId);
        // The checkbox is sent as "1" or "0".
        request.setAttribute("isusing", (isusing.getModel().isSelected() ? "1" : "0"));
        // On success the editor is hidden and the list reloaded; on failure the editor stays open
        // with the user's input.
        if (ClientUtils.checkStatus(TransferManager.getDocument(request))) {
            editorPanel.setVisible(false);
            setData();
        }
    }

    /**
     * Loads the "table" node into the grid and hides the editor; a failed status leaves both
     * unchanged.
     */
    public void setDocument(Document doc) {
        if (ClientUtils.checkStatus(doc)) {
            services.updateData(XMLUtils.getNode(doc, "table"));
            editorPanel.setVisible(false);
        }
    }

    /**
     * Prepares a creation with a default title and "new" as id; the checkbox keeps whatever state
     * it last had.
     */
    public void newItem() {
        title.setText("\u041d\u043e\u0432\u0430\u044f \u0443\u0441\u043b\u0443\u0433\u0430");
        selectedId = "new";
        editorPanel.setVisible(true);
    }

    public void deleteItem() {
        String id = getSelectedId();
        if (id == null) {
            ClientUtils.showErrorMessageDialog("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u0443\u043d\u043a\u0442 \u0434\u043b\u044f \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u044f!");
        } else {
            // Requires a YES answer; any other answer sends no delete request.
            int code = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0443\u0441\u043b\u0443\u0433\u0443?",
                    "\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435", JOptionPane.YES_NO_OPTION);
            if (code == JOptionPane.YES_OPTION) {
                Request request = new Request();
                request.setModule(module);
                request.setAction("DeleteService");
                request.setAttribute("id", id);
                ClientUtils.checkStatus(TransferManager.getDocument(request));
            }
            // Reloads the list even when the user declined.
            setData();
        }
    }

    public void editItem() {
        int pos = services.getSelectedRow();
        // A negative index means no selection, so an error dialog is shown instead of opening the
        // editor.
        if (pos < 0) {
            ClientUtils.showErrorMessageDialog("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u0443\u043d\u043a\u0442 \u0434\u043b\u044f \u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f!");
        } else {
            selectedId = (String) services.getValueAt(pos, 0);
            title.setText((String) services.getValueAt(pos, 1));
            isusing.setSelected((Boolean) services.getValueAt(pos, 2));
            editorPanel.setVisible(true);
        }
    }
}
