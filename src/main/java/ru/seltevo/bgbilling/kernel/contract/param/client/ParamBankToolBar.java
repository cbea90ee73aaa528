/*
 * Horizontal, non-floating toolbar over a table of bank records, with buttons to add, edit, delete
 * one and delete all. A single handler acts on the action command, while the nested dialog loads a
 * ParamBankData into four text fields and copies them back on apply. Every button press ends by
 * firing "updateData", so listeners can pick up the change.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamBankToolBar
        extends BGDialogToolBar {

   public ParamBankToolBar(BGUTable table, BGTableModel<ParamBankData> tableModel) {
        setOrientation(SwingConstants.HORIZONTAL);

        setDefaultButtons(e -> {
            // The selected row is read before editing stops, and only deletion uses it.
            int n = table.getSelectedRow();
            // Ends any cell edit in progress, so a half-typed value does not clash with the row
            // changes below.
            table.getDefaultEditor(table.getColumnClass(0)).stopCellEditing();

            switch (ButtonData.of(e.getActionCommand()))
            {
                case NEW_ITEM:
                {
                    ParamBankData paramBankData = new ParamBankData();
                    BankEditorDialog bankEditorDialog = new BankEditorDialog(
                            "Реквизиты банка", paramBankData);

                    bankEditorDialog.open();

                    // A new record is added only when the dialog was applied; on cancel, the new
                    // object is dropped.
                    if (bankEditorDialog.isDoApply()) {
                        tableModel.addRow(paramBankData);
                    }
                    break;
                }
                case EDIT_ITEM:
                {
                    // Edits the selected object in place. Fields change only in doApply, so after
                    // a cancel the refresh redraws the same values.
                    tableModel.optSelectedRow()
                            .ifPresentOrElse(data -> {
                                new BankEditorDialog(
                                        "Реквизиты банка", data).open();
                                tableModel.fireTableDataChanged();
                            }, () -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования"));
                    break;
                }
                case DELETE_ITEM:
                {
                    // -1 means no selected row. The row is removed from the backing list, and the
                    // deletion event keeps the view in step.
                    if (n > -1) {
                        tableModel.getRows().remove(n);
                        tableModel.fireTableRowsDeleted(n, n);
                        table.repaint();
                    }
                    break;
                }
                case DELETE_ALL_ITEM:
                {
                    if (ClientUtils.confirmDelete("все записи")) {
                        tableModel.deleteRows();
                    }
                    break;
                }
                default:
                {
                    ClientUtils.showErrorMessageDialog("ОШИБКА: " + e.getActionCommand() + "???");
                }
            }
            // Fired after every action, including cancelled and unknown ones. The old and new
            // values differ, so listeners are notified each time.
            firePropertyChange("updateData", "0", "1");
        }, ButtonData.NEW_ITEM,
                ButtonData.EDIT_ITEM,
                ButtonData.DELETE_ITEM,
                ButtonData.DELETE_ALL_ITEM
        );

        setFloatable(false);
        }

    /**
     * Inner class whose doApply writes straight into the ParamBankData it was given.
     */
    class BankEditorDialog extends BGEditorDialog<ParamBankData> {

        private  BGTextField bankBik = new BGTextField(40);
        private  BGTextField bankName = new BGTextField(40);
        private  BGTextField bankAccountR = new BGTextField(40);
        private  BGTextField bankAccountC = new BGTextField(40);

        public BankEditorDialog(String title, ParamBankData data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {

            addFieldV("БИК банка:", bankBik);
            addFieldV("Название банка:", bankName);
            addFieldV("Расчетный счет:", bankAccountR);
            addFieldV("Корреспондентский счет:", bankAccountC);

            bankBik.setText(data.getBik());
            bankName.setText(data.getName());
            bankAccountR.setText(data.getAccountR());
            bankAccountC.setText(data.getAccountC());
        }

        @Override
        public boolean doApply() throws Exception {
            //берем заполненные данные в диалоге и обновляем поля data
            data.setBik(bankBik.getText());
            data.setName(bankName.getText());
            data.setAccountR(bankAccountR.getText());
            data.setAccountC(bankAccountC.getText());

            // Once the fields are copied, the result comes from the base class's doApply.
            return super.doApply();
        }
    }
}
