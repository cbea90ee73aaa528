/*
 * Table model for phone rows with two editable, left-aligned columns bound to "phone" and
 * "comment". Edited values are written into the row object by column identifier.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamPhoneTableModel
        extends BGTableModel<ParamPhoneData> {

    public ParamPhoneTableModel() {
        super(ParamPhoneTableModel.class.getName());
    }

    protected void initColumns() {
        addColumn("Телефон", 200, 300, 400, "phone", true, HorizontalAlignmentTableCellRenderer.LEFT());
        addColumn("Имя", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell can be edited, whatever flags the columns were given.
        return true;
    }

    @Override
    public void setValueAt(Object val, int rowIndex, int columnIndex) {
        ParamPhoneData phoneData = getRows().get(rowIndex);
        // Dispatch goes by the identifiers given in initColumns; any other identifier leaves the
        // row unchanged.
        String identifier = getIdentifier(columnIndex);

        if ("phone".equals(identifier)) {
            phoneData.setPhone((String) val);
        } else if ("comment".equals(identifier)) {
            phoneData.setComment((String) val);
        }
    }

    @Override
    public Object getValueAt(ParamPhoneData val, int column) throws Exception {
        // Delegates unchanged to the base model.
        return super.getValueAt(val, column);
    }

}
