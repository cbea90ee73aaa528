package seltevo.billing.module.common.table;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Заголовок сортируемого столбца: показывает стрелку направления сортировки.
 */
public class SortTableHeaderRenderer
    extends DefaultTableCellRenderer
{
    public SortTableHeaderRenderer()
    {
        setHorizontalAlignment( JLabel.CENTER );
        setHorizontalTextPosition( JLabel.LEFT );
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        java.awt.Font font = getFont();
        super.getTableCellRendererComponent( table, value, false, false, row, column );
        setFont( font );
        setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );
        if( table != null && table.getTableHeader() != null )
        {
            setBackground( table.getTableHeader().getBackground() );
            setForeground( table.getTableHeader().getForeground() );
        }

        Icon icon = null;
        RowSorter<?> sorter = table != null ? table.getRowSorter() : null;
        if( sorter != null )
        {
            List<? extends RowSorter.SortKey> keys = sorter.getSortKeys();
            int modelColumn = table.convertColumnIndexToModel( column );
            if( keys != null && !keys.isEmpty() && keys.get( 0 ).getColumn() == modelColumn )
            {
                SortOrder order = keys.get( 0 ).getSortOrder();
                if( order == SortOrder.ASCENDING )
                {
                    icon = UIManager.getIcon( "Table.ascendingSortIcon" );
                }
                else if( order == SortOrder.DESCENDING )
                {
                    icon = UIManager.getIcon( "Table.descendingSortIcon" );
                }
            }
        }
        setIcon( icon );
        return this;
    }
}
