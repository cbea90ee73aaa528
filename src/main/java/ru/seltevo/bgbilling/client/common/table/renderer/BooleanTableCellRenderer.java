package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Отрисовщик логического значения флажком (Boolean, "1"/"true").
 */
public class BooleanTableCellRenderer extends JCheckBox implements TableCellRenderer
{
    public BooleanTableCellRenderer()
    {
        setHorizontalAlignment( SwingConstants.CENTER );
        setBorderPainted( true );
        setOpaque( true );
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        if( isSelected )
        {
            setForeground( table.getSelectionForeground() );
            setBackground( table.getSelectionBackground() );
        }
        else
        {
            setForeground( table.getForeground() );
            setBackground( table.getBackground() );
        }
        setSelected( toBoolean( value ) );
        setEnabled( table.isEnabled() );
        setBorder( hasFocus ? UIManager.getBorder( "Table.focusCellHighlightBorder" ) : BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) );
        return this;
    }

    static boolean toBoolean(final Object value)
    {
        if( value instanceof Boolean )
        {
            return (Boolean)value;
        }
        if( value instanceof Number )
        {
            return ((Number)value).intValue() != 0;
        }
        if( value != null )
        {
            String s = value.toString().trim();
            return "1".equals( s ) || "true".equalsIgnoreCase( s ) || "да".equalsIgnoreCase( s );
        }
        return false;
    }
}
