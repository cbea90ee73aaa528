/*
 * Table model that shows an address entity's extra parameters in four columns (id, type, title,
 * value). The value column can be edited in place, except for date and boolean parameters, which
 * the house editor changes through its own double-click handler. Boolean values are handed out as
 * Boolean objects, so the value column's renderer can draw them apart from plain text.
 */
package ru.seltevo.bgbilling.client.directory.address;

import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.MultiTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityParam;

public class AddressParamTableModel extends BGTableModel<AddressEntityParam>
{
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_VALUE = "value";

    /**
     * Type names shared with AddressHouseEditor, which uses them to choose between the popup
     * calendar and the toggle.
     */
    public static final String PARAM_TYPE_DATE = "date";
    public static final String PARAM_TYPE_BOOLEAN = "boolean";

    public AddressParamTableModel()
    {
        super(AddressParamTableModel.class.getName());
    }

    @Override
    protected void initColumns()
    {
        final BooleanTableCellRenderer booleanTableCellRenderer = new BooleanTableCellRenderer();
        booleanTableCellRenderer.setHorizontalAlignment(SwingConstants.LEFT);

        final MultiTableCellRenderer multiTableCellRenderer = new MultiTableCellRenderer(
                HorizontalAlignmentTableCellRenderer.LEFT());
        // Value cells use left-aligned text by default and switch to the boolean renderer when the
        // cell value is a Boolean, which getValue produces for boolean parameters.
        multiTableCellRenderer.add(Boolean.class, booleanTableCellRenderer);

        addColumn("ID", 100, 150, 200, KEY_ID, true, HorizontalAlignmentTableCellRenderer.CENTER());
        addColumn("Тип", 80, 80, 80, KEY_TYPE, true, HorizontalAlignmentTableCellRenderer.CENTER());
        addColumn("Параметр", 100, 200, 300, KEY_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
        addColumn("Значение", 0, -1, -1, KEY_VALUE, true, multiTableCellRenderer);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        boolean result = super.isCellEditable(rowIndex, columnIndex);
        String identifier = getIdentifier(columnIndex);

        // For the value column the row's type decides: date and boolean rows give false, any other
        // row (or a null row) true; other columns keep the superclass answer.
        if (KEY_VALUE.equals(identifier))
        {
            final AddressEntityParam rowValue = getRows().get(rowIndex);
            return rowValue == null ||
                    !(PARAM_TYPE_DATE.equals(rowValue.getType()) || PARAM_TYPE_BOOLEAN.equals(rowValue.getType()));
        }

        return result;
    }

    @Override
    public Object getValue(AddressEntityParam val, int column) throws Exception
    {
        String identifier = getIdentifier(column);

        // e.g. a boolean row holding "TRUE" yields Boolean.TRUE, and any other text yields
        // Boolean.FALSE.
        if (PARAM_TYPE_BOOLEAN.equals(val.getType()) && KEY_VALUE.equals(identifier))
        {
            return Boolean.valueOf(val.getValue());
        }
        else
        {
            return super.getValue(val, column);
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        // Casts the edited object to String and writes it into the row's value, whatever column
        // was edited; the row object is changed in place, and doApply later sends that same
        // object.
        getRows().get(rowIndex).setValue((String) value);
    }
}
