/*
 * A horizontal, fixed toolbar with add, delete and delete-all buttons that edit a table of phone
 * rows through its model. One shared listener first commits any open cell edit and then acts on
 * the button's action command.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Панель для добавления/удаления телефонов в диалоге.
 */
public class ParamPhoneToolBar extends BGDialogToolBar {

	public ParamPhoneToolBar(BGUTable table, BGTableModel<ParamPhoneData> tableModel) {
		setOrientation(SwingConstants.HORIZONTAL);
		setDefaultButtons(
				e -> {
					// The editing row is read before editing stops. It is -1 when no cell is being
					// edited, and the delete branch checks for that.
					final int n = table.getEditingRow();
					// Stopping the editor commits the typed text into the model, so the
					// empty-phone check below sees the current value.
					table.getDefaultEditor(table.getColumnClass(0)).stopCellEditing();
					switch (BGDialogToolBar.ButtonData.of(e.getActionCommand())) {
						case NEW_ITEM:
							if (table.getRowCount() > 0) {
								ParamPhoneData phoneData = tableModel.getRows().get(tableModel.getRows().size() - 1);
								// A new row is refused while the last row still has an empty
								// phone, so the table never holds more than one trailing blank
								// row.
								if (Utils.isEmptyString(phoneData.getPhone())) return;
							}
							tableModel.addRow(new ParamPhoneData("", ""));
							break;
						case DELETE_ITEM:
							if (n > -1) {
								// Only the row being edited is removed. Selecting a row without
								// editing it deletes nothing.
								tableModel.getRows().remove(n);
								tableModel.fireTableRowsDeleted(n, n);
								table.repaint();
							}
							break;
						case DELETE_ALL_ITEM:
							if (ClientUtils.confirmDelete("все записи")) tableModel.deleteRows();
							break;
						default:
							ClientUtils.showErrorMessageDialog("ОШИБКА: " + e.getActionCommand() + "???");
					}
				},
				new BGDialogToolBar.ButtonData[] { BGDialogToolBar.ButtonData.NEW_ITEM, BGDialogToolBar.ButtonData.DELETE_ITEM,
						BGDialogToolBar.ButtonData.DELETE_ALL_ITEM }
		);
		setFloatable(false);
	}
}
