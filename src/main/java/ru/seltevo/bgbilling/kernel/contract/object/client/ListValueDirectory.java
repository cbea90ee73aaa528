/*
 * Edits the allowed values of list-type object parameters. The upper list holds the parameters
 * returned by the service, and the lower list holds the values of the selected parameter next to a
 * vertical toolbar with new, edit and delete buttons. setData fills the parameter list, and each
 * selection change reloads the values through showValues. A successful apply or delete also calls
 * showValues. The nested dialog edits one value's title and saves it under the currently selected
 * parameter.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

public class ListValueDirectory extends BGPanel implements ActionListener {

    private BGUList<BGUListItem> paramList = new BGUList<>();
    private BGUList<BGUListItem> valuesList = new BGUList<>();
    /**
     * Created lazily by getContractObjectService; read it through that method rather than this
     * field.
     */
    private ContractObjectService contractObjectService;

    public ListValueDirectory() {
        jbInit();
        ClientUtils.addShowCodeListener(valuesList);
    }

    private void jbInit() {
        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setDefaultButtons(this);
        toolBar.setToolBar(new String[]{
                "newItem",
                "editItem",
                "deleteItem"
        });
        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);

        JPanel paramViewer = new JPanel(new GridBagLayout());
        paramViewer.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0,
                0, 0, 0), 0, 0));
        paramViewer.add(new JScrollPane(valuesList), new GridBagConstraints(1, 0, 1, 1,
                1.0,
                1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        BGSplitPaneNoBorder mainSplit = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT,
                getParamPanel(), paramViewer, 500);

        setLayout(new GridBagLayout());
        add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Single selection keeps showValues working on exactly one parameter, and adjusting events
        // are skipped so values load once per change.
        paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        paramList.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                showValues();
            }
        });

        // Clicks handled by handleLDMouseClicked on the values list open the editor through the
        // same editItem command the toolbar uses.
        BGSwingUtilites.handleLDMouseClicked(valuesList, e ->
                actionPerformed(new ActionEvent(this, 0, "editItem"))
        );
    }

    private JPanel getParamPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Параметры: "), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                5, 5, 0, 0), 0, 0));
        panel.add(new JScrollPane(paramList), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
        return panel;
    }

    @Override
    public void setData() throws Exception {
        // Fills only the parameter list; values are fetched per parameter in showValues.
        paramList.setData(
                getContractObjectService().getListParameters().stream().map(param -> new BGUListItem(param)).toList()
        );
    }

    private void showValues() {
        // With no parameter selected the values list is emptied rather than left showing the
        // previous parameter's values; a load error is shown and leaves the list as it was.
        paramList.optSelectedValue().ifPresentOrElse(
                item -> {
                    try {
                        valuesList.setData(
                                getContractObjectService().getValuesForListParameter(item.getId())
                                        .stream().map(value -> new BGUListItem(value)).toList()
                        );
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                },
                () -> valuesList.setData(Collections.emptyList())
        );
    }

    private void deleteValue() {
        // No selection maps to -1, and ids of 0 or less return before any confirmation is asked;
        // the values list is reloaded only after a successful delete.
        int valueId = valuesList.optSelectedValue().map(item -> item.getId()).orElse(-1);
        if (valueId <= 0 || !ClientUtils.confirmDelete("значение")) {
            return;
        }
        try {
            getContractObjectService().deleteListParameterValue(valueId);
            showValues();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // A null command is ignored so the equals calls below cannot throw.
        if (command == null) {
            return;
        }
        if (command.equals("newItem")) {
            // A new value needs a parameter: it starts with id 0 and an empty title, tagged with
            // the selected parameter's id.
            paramList.optSelectedValue().ifPresentOrElse(
                    item -> new ListValueEditor("Новое значение списка",
                            new ListValue(0, "").setParamId(item.getId())).open(),
                    () -> ClientUtils.showMessageDialog("Выберите параметр")
            );
        }
        if (command.equals("editItem")) {
            // The editor is built from the list item's id and title only; its parameter comes from
            // the current parameter selection when the dialog is applied.
            valuesList.optSelectedValue().ifPresentOrElse(
                    item -> new ListValueEditor("Редактирование значения списка",
                            new ListValue(item.getId(), item.getTitle())).open(),
                    () -> ClientUtils.showErrorMessageDialog("Выберите значение!")
            );
        } else if (command.equals("deleteItem")) {
            deleteValue();
        }
    }

    private ContractObjectService getContractObjectService() {
        if (contractObjectService == null) {
            contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
        }
        return contractObjectService;
    }

    /**
     * Dialog that edits one value's title, reaching into the outer panel for the selected
     * parameter, the service and the reload.
     */
    class ListValueEditor extends BGEditorDialog<ListValue> {

        private BGTextField valueTitle_TF = new BGTextField(40);

        public ListValueEditor(String title, ListValue data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("Значение: ", valueTitle_TF);

            // Prefills the field, which is empty for a new value.
            valueTitle_TF.setText(data.getTitle());
        }

        @Override
        public boolean doApply() throws Exception {
            // The parameter is read from the outer list at apply time, so the value is saved under
            // whichever parameter is selected then.
            int paramId = paramList.optSelectedValue().map(item -> item.getId()).orElse(-1);
            if (paramId < 0) {
                ClientUtils.showErrorMessageDialog("Выберите параметр!");
                return false;
            }
            String title = valueTitle_TF.getText();
            // A blank title is rejected with a message, and false is returned before the service
            // is called.
            if (Utils.isBlankString(title)) {
                ClientUtils.showErrorMessageDialog("Введите значение!");
                return false;
            }
            try {
                // New and edited values go through the same update call and differ only in the id,
                // which is 0 for a new value.
                var value = new ListValue(data.getId(), title).setParamId(paramId);
                getContractObjectService().updateListParameterValue(value);
                showValues();
                return true;
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
                return false;
            }
        }
    }
}
