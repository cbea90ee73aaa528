/*
 * Shows one contract object. A header holds a back button, the object's title and period as
 * read-only fields, and an edit button. Below it, a tabbed pane holds parameter, status and module
 * editors. setData loads the object for the current contract and id into the header and then
 * refreshes only the selected tab, and switching tabs calls setData again. The module, contract id
 * and id set on this panel are passed on to the tab editors. The status editor's statusUpdate
 * event and the back button's toList event are fired from this panel for its container. The nested
 * dialog edits the title and period and reloads the header after saving.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.model.Id;

public class ObjectEditor extends BGPanel {

    private BGTextField objectTitle = new BGTextField(50);
    private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
    private JTabbedPane tabPanel = new JTabbedPane();

    // Редактор на вкладке "Параметры объекта"
    private ObjectParamEditor paramEditor = new ObjectParamEditor();
    // Редактор на вкладке "Статус объекта"
    private ObjectStatusEditor statusEditor = new ObjectStatusEditor();
    // Редактор на вкладке "Модули объекта"
    private ObjectModuleEditor moduleEditor = new ObjectModuleEditor();

    public ObjectEditor() {
        jbInit();
    }

    private void jbInit() {
        // Re-fires the status editor's statusUpdate from this panel, so listeners on ObjectEditor
        // receive it without watching the tab itself.
        statusEditor.addPropertyChangeListener(e -> {
            if ("statusUpdate".equals(e.getPropertyName())) {
                firePropertyChange("statusUpdate", e.getOldValue(), e.getNewValue());
            }
        });

        tabPanel.add(paramEditor, "Параметры объекта");
        tabPanel.add(statusEditor, "Статус объекта");
        tabPanel.add(moduleEditor, "Модули объекта");
        // Each tab switch reloads the header and the newly selected tab, so data is fetched per
        // view rather than once for all tabs.
        tabPanel.addChangeListener(e -> setData());

        setLayout(new GridBagLayout());
        add(getTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 5, 0, 5), 0, 0));
        add(tabPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 0, 0, 0), 0, 0));
    }

    private JPanel getTopPanel() {
        BGButton backButton = new BGButton("К списку объектов");
        // The old and new values differ, so the property change is actually delivered.
        backButton.addActionListener(e -> firePropertyChange("toList", false, true));

        JButton editButton = new JButton(ClientUtils.getIcon("edit"));
        // The dialog gets the id current at click time, because the lambda reads the field when it
        // runs.
        editButton.addActionListener(e -> new ObjectTitlePeriodEditor("Редактор объекта", new Id().setId(id)).open());

        // The background is saved before setEditable(false) and set back afterwards, so the
        // read-only title keeps the colour it had while editable.
        Color bgColor = objectTitle.getBackground();
        objectTitle.setHorizontalAlignment(SwingConstants.CENTER);
        objectTitle.setEditable(false);
        objectTitle.setBackground(bgColor);

        // The header period is display-only; changes go through the edit dialog.
        period.setEnabled(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(backButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        panel.add(new BGTitleLabel("Объект:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 20, 0, 0), 0, 0));
        panel.add(objectTitle, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        panel.add(new JLabel("Период: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                0, 15, 0, 0), 0, 0));
        panel.add(period, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 5, 0, 0), 0, 0));
        panel.add(editButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 20, 0, 0), 0, 0));
        return panel;
    }

    @Override
    public void setData() {
        try {
            // A null object leaves the header showing its previous values. A failed load is
            // reported, but the selected tab is still refreshed below.
            ContractObject contractObject = getContext().getWebService(ContractObjectService.class, 0)
                    .contractObjectGet(getContext().getContractId(), id);
            if (contractObject != null) {
                period.setDateFrom(contractObject.getDateFrom());
                period.setDateTo(contractObject.getDateTo());
                objectTitle.setText(contractObject.getTitle());
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Only the selected tab is refreshed. BGPanel and BGUPanel take different refresh calls,
        // and other components are left alone.
        Component component = tabPanel.getSelectedComponent();
        if (component instanceof BGPanel panel) {
            panel.trySetData();
        } else if (component instanceof BGUPanel uPanel) {
            uPanel.performAction("refresh");
        }
    }

    @Override
    public void init(String module, int moduleId) {
        // The status editor is not initialised here; it gets its data through setStatusList and
        // the setObjectId call in setId.
        super.init(module, moduleId);
        paramEditor.init(module, moduleId);
        moduleEditor.init(module, moduleId);
    }

    public void setStatusList(List<Status> statusList) {
        statusEditor.setStatusList(statusList);
    }

    @Override
    public void setContractId(int id) {
        super.setContractId(id);
        paramEditor.setContractId(id);
        moduleEditor.setContractId(id);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        paramEditor.setId(id);
        // Id 0 is passed to the status editor as -1, while the other editors get it unchanged.
        statusEditor.setObjectId(id == 0 ? -1 : id);
        moduleEditor.setId(id);
    }

    public void setContractObjectEditor(ContractObjectEditor contractObjectEditor) {
        paramEditor.setContractObjectEditor(contractObjectEditor);
    }

    /**
     * Dialog editing the object's title and period. Its title and period fields are separate from
     * the outer header fields of the same names.
     */
    class ObjectTitlePeriodEditor extends BGEditorDialog<Id> {

        private ContractObject contractObject;

        private BGTextField title = new BGTextField(50);
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

        public ObjectTitlePeriodEditor(String title, Id data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("Название объектa:", title);
            addFieldV("Период:", period);

            try {
                // The object is loaded again from the service when the dialog panel is built, so
                // edits start from the server's current title and period rather than from the
                // header.
                contractObject = ObjectEditor.this.getContext().getWebService(ContractObjectService.class, 0)
                        .contractObjectGet(ObjectEditor.this.getContext().getContractId(), data.getId());
                title.setText(contractObject.getTitle());
                period.setDateFrom(contractObject.getDateFrom());
                period.setDateTo(contractObject.getDateTo());
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        @Override
        public boolean doApply() throws Exception {
            try {
                // The loaded object is changed in place and sent whole to contractObjectUpdate;
                // any exception is shown, and false is returned.
                contractObject.setTitle(title.getText());
                contractObject.setDateFrom(period.getDateFrom());
                contractObject.setDateTo(period.getDateTo());
                ObjectEditor.this.getContext().getWebService(ContractObjectService.class, 0)
                        .contractObjectUpdate(ObjectEditor.this.getContext().getContractId(), contractObject);
                // Reloads the header and the selected tab so the saved title and period appear at
                // once.
                ObjectEditor.this.setData();
                return true;
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
                return false;
            }
        }
    }
}
