package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import seltevo.billing.module.common.table.Button;

/**
 * Отрисовщик ячейки-кнопки ({@link Button}).
 */
public class ButtonTableCellRenderer extends JButton implements TableCellRenderer
{
    public ButtonTableCellRenderer()
    {
        setFocusable( false );
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        if( value instanceof Button )
        {
            Button button = (Button)value;
            setText( button.getText() );
            setIcon( button.getIcon() );
            setEnabled( button.isEnabled() && table.isEnabled() );
        }
        else
        {
            setText( value != null ? value.toString() : "" );
            setIcon( null );
            setEnabled( table.isEnabled() );
        }
        return this;
    }
}
