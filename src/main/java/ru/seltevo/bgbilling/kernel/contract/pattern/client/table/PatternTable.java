package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица выбора одной строки (переключатель в колонке "selected"): щелчок по переключателю или
 * двойной щелчок по строке отмечает её и снимает отметку с остальных.
 */
public class PatternTable
    extends BGUTable
{
    private static final String SELECTED_COLUMN = "selected";

    private final BGTableModel<PatternTableModelItem> model;

    public PatternTable( BGTableModel<PatternTableModelItem> model )
    {
        super( model );
        this.model = model;

        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( !isEnabled() )
                {
                    return;
                }
                int row = rowAtPoint( e.getPoint() );
                int column = columnAtPoint( e.getPoint() );
                if( row < 0 )
                {
                    return;
                }
                boolean onSelector = column >= 0 && SELECTED_COLUMN.equals( model.getIdentifier( convertColumnIndexToModel( column ) ) );
                if( onSelector || e.getClickCount() == 2 )
                {
                    select( model.getRows().get( convertRowIndexToModel( row ) ) );
                }
            }
        } );
    }

    /**
     * Отмечает строку, снимая отметку с остальных.
     */
    public void select( PatternTableModelItem item )
    {
        for( PatternTableModelItem row : model.getRows() )
        {
            row.setSelected( row == item );
        }
        repaint();
    }
}
