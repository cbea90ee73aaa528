package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import seltevo.billing.module.common.table.BGRadio;

/**
 * Отрисовщик ячейки-переключателя ({@link BGRadio} или логического значения).
 */
public class RadioTableCellRenderer extends JRadioButton implements TableCellRenderer
{
    public RadioTableCellRenderer()
    {
        this( SwingConstants.LEFT );
    }

    public RadioTableCellRenderer(final int horizontalAlignment)
    {
        setHorizontalAlignment( horizontalAlignment );
        setOpaque( true );
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
        setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
        if( value instanceof BGRadio )
        {
            BGRadio radio = (BGRadio)value;
            setSelected( radio.isSelected() );
            setText( radio.getText() );
        }
        else
        {
            setSelected( BooleanTableCellRenderer.toBoolean( value ) );
            setText( "" );
        }
        setEnabled( table.isEnabled() );
        return this;
    }
}
