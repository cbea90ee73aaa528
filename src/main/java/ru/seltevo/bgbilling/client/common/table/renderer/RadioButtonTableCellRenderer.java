package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Отрисовщик логического значения переключателем (выбор одной строки из нескольких).
 */
public class RadioButtonTableCellRenderer extends JRadioButton implements TableCellRenderer
{
    public RadioButtonTableCellRenderer()
    {
        setHorizontalAlignment( SwingConstants.CENTER );
        setOpaque( true );
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
        setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
        setSelected( BooleanTableCellRenderer.toBoolean( value ) );
        setEnabled( table.isEnabled() );
        return this;
    }
}
