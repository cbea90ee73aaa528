package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица отметок в редакторе шаблона договора: флажок (колонка 0, переключается двойным
 * щелчком) и название.
 */
public class TableModel
    extends BGTableModel<RowData>
{
    public TableModel( String name )
    {
        super( name, RowData.class );
    }

    @Override
    protected void initColumns()
    {
        addColumn( "X", 50, 50, 50, "value", false, new BooleanTableCellRenderer() );
        addColumn( "Название", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
    }

    @Override
    public Object getValue( RowData row, int column )
        throws Exception
    {
        if( column == 0 )
        {
            return Boolean.TRUE.equals( row.getValue() );
        }
        return super.getValue( row, column );
    }
}
