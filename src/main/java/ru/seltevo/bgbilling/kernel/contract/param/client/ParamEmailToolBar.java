/*
 * Horizontal, non-floating toolbar for an email table that adds a blank row, deletes the row being
 * edited, or clears every row after confirmation. A new row is refused while the last row still
 * has no email.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamEmailToolBar
        extends BGDialogToolBar {

    public ParamEmailToolBar(BGUTable table, BGTableModel<ParamEmailData> tableModel) {
        setOrientation(SwingConstants.HORIZONTAL);

        setDefaultButtons(e -> {
                    // The editing row, not the selected one, is what gets deleted, and it is -1
                    // when no cell is being edited. It is read before editing stops, because in a
                    // standard JTable ending the edit resets the editing row.
                    int n = table.getEditingRow();
                    table.getDefaultEditor(table.getColumnClass(0)).stopCellEditing();

                    switch (ButtonData.of(e.getActionCommand())) {
                        case NEW_ITEM: {
                            //запретить добавлять новую строку, пока нет значения в последней строке
                            if(table.getRowCount() > 0) {
                                ParamEmailData emailData = tableModel.getRows().get(tableModel.getRows().size()-1);
                                if (Utils.isEmptyString(emailData.getEmail())) {
                                    // Returns from the handler without adding a row; for example,
                                    // if the last row's email is "", a second blank row is never
                                    // added.
                                    return;
                                }
                            }

                            // Starts with both fields empty; the user then types the values into
                            // the table cells.
                            tableModel.addRow(new ParamEmailData("", ""));
                            break;
                        }
                        case DELETE_ITEM: {
                            if (n > -1) {
                                tableModel.getRows().remove(n);
                                tableModel.fireTableRowsDeleted(n, n);
                                table.repaint();
                            }
                            break;
                        }
                        case DELETE_ALL_ITEM: {
                            if (ClientUtils.confirmDelete("все записи")) {
                                tableModel.deleteRows();
                            }
                            break;
                        }
                        default: {
                            ClientUtils.showErrorMessageDialog("ОШИБКА: " + e.getActionCommand() + "???");
                        }
                    }
                }, ButtonData.NEW_ITEM,
                ButtonData.DELETE_ITEM,
                ButtonData.DELETE_ALL_ITEM
        );

        setFloatable(false);
    }
}
