package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;

/**
 * Отрисовщик для BGDataSourceTableModel (выравнивание вправо/влево/по центру)
 *
 *
 */
public class HorizontalAlignmentTableCellRenderer extends DefaultTableCellRenderer
{

    /**
     * When true, cell backgrounds are taken from the row data of a BGDataSourceTableModel.
     */
    private boolean color = false;

    /**
     * True when the previous cell took its background from the row data.
     */
    private boolean colored = false;

    /**
     * Конструктор по умолчанию
     */
    public HorizontalAlignmentTableCellRenderer()
    {
        this( SwingConstants.LEFT );
    }// HorizontalAlignmentTableCellRenderer()

    /**
     * Конструктор
     *
     * @param horizontalAlignment
     */
    public HorizontalAlignmentTableCellRenderer(final int horizontalAlignment)
    {
        this( horizontalAlignment, false );
    }// HorizontalAlignmentTableCellRenderer()

    public HorizontalAlignmentTableCellRenderer(final int horizontalAlignment, final boolean color)
    {
        this.color = color;
        setHorizontalAlignment( horizontalAlignment );
    }// HorizontalAlignmentTableCellRenderer()

    /**
     * По левому краю
     *
     * @return
     */
    public static HorizontalAlignmentTableCellRenderer LEFT()
    {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.LEFT );
    }// LEFT()

    /**
     * По центру
     *
     * @return
     */
    public static HorizontalAlignmentTableCellRenderer CENTER()
    {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER );
    }// CENTER()

    /**
     * По правому краю
     *
     * @return
     */
    public static HorizontalAlignmentTableCellRenderer RIGHT()
    {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.RIGHT );
    }// RIGHT()

    public static HorizontalAlignmentTableCellRenderer COLOR_CENTER()
    {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER, true );
    }// COLOR_CENTER()
    
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {

        // DefaultTableCellRenderer returns itself and keeps the last background set as its unselected
        // background, so a row color from a previous cell is cleared here before it can carry over.
        if( colored )
        {
            setBackground( null );
            colored = false;
        }
        final Component component = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        
        // Any other model, or color off, leaves the normal table colors.
        if( color && table.getModel() instanceof BGDataSourceTableModel )
        {
            try
            {
                final BGDataSourceTableModel model = (BGDataSourceTableModel)table.getModel();
                final String name = model.getBGUTableColumns().get( column ).getName();
                
                // The color string is a decimal RGB integer. For example "16711680" is 0xFF0000,
                // which is red. It is applied after super, so it also replaces the selection
                // background.
                model.getRows().get( row ).getValues().stream()
                    .filter( a -> name.equals( a.getName() ) )
                    .findFirst()
                    .map( a -> a.getColor() )
                    .ifPresent( a -> {
                        ((JLabel)component).setBackground( new Color( Integer.parseInt( a, 10 ) ) );
                        colored = true;
                    } );
            }
            catch( Exception e )
            {
                
            }
        }        
        
        // Set after super, so this padding also replaces the focus border that super sets.
        setBorder( BorderFactory.createEmptyBorder( 1, 3, 1, 3 ) );
        return this;
    }// getTableCellRendererComponent()

}
