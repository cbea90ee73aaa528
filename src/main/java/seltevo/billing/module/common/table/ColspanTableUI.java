package seltevo.billing.module.common.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;

/**
 * Оформление {@link BGTable}, в котором отмеченные строки модели (colspan) рисуются одной
 * ячейкой на всю ширину таблицы со значением первого столбца.
 */
public class ColspanTableUI
    extends BasicTableUI
{
    private final BGTable bgTable;

    public ColspanTableUI( BGTable table )
    {
        this.bgTable = table;
    }

    @Override
    public void paint( Graphics g, JComponent c )
    {
        super.paint( g, c );

        BGTable.SpannedRowModel spanned = bgTable.spannedRowModel;
        if( spanned == null || !spanned.isSpannedRowExists() || table.getColumnCount() == 0 )
        {
            return;
        }

        Rectangle clip = g.getClipBounds();
        int first = clip != null ? table.rowAtPoint( clip.getLocation() ) : 0;
        int last = clip != null ? table.rowAtPoint( new java.awt.Point( clip.x, clip.y + clip.height - 1 ) ) : table.getRowCount() - 1;
        if( first < 0 )
        {
            first = 0;
        }
        if( last < 0 )
        {
            last = table.getRowCount() - 1;
        }

        for( int row = first; row <= last; row++ )
        {
            int modelRow = table.convertRowIndexToModel( row );
            if( !spanned.isSpannedRow( modelRow ) )
            {
                continue;
            }
            Rectangle rect = table.getCellRect( row, 0, true ).union( table.getCellRect( row, table.getColumnCount() - 1, true ) );
            int column = table.convertColumnIndexToView( 0 );
            if( column < 0 )
            {
                column = 0;
            }
            TableCellRenderer renderer = table.getCellRenderer( row, column );
            Component component = table.prepareRenderer( renderer, row, column );
            rendererPane.paintComponent( g, component, table, rect.x, rect.y, rect.width, rect.height - 1, true );
            g.setColor( table.getGridColor() );
            g.drawLine( rect.x, rect.y + rect.height - 1, rect.x + rect.width - 1, rect.y + rect.height - 1 );
            rendererPane.removeAll();
        }
    }
}
