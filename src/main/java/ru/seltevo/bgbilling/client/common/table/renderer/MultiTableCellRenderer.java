package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Отрисовщик, выбирающий отрисовщик по классу значения ячейки.
 */
public class MultiTableCellRenderer implements TableCellRenderer
{
    private final TableCellRenderer defaultRenderer;
    private final Map<Class<?>, TableCellRenderer> renderers = new LinkedHashMap<Class<?>, TableCellRenderer>();

    public MultiTableCellRenderer(final TableCellRenderer defaultRenderer)
    {
        this.defaultRenderer = defaultRenderer;
    }

    public MultiTableCellRenderer add(final Class<?> clazz, final TableCellRenderer renderer)
    {
        renderers.put( clazz, renderer );
        return this;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        TableCellRenderer renderer = defaultRenderer;
        if( value != null )
        {
            for( Map.Entry<Class<?>, TableCellRenderer> entry : renderers.entrySet() )
            {
                if( entry.getKey().isInstance( value ) )
                {
                    renderer = entry.getValue();
                    break;
                }
            }
        }
        return renderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
    }
}
