package ru.seltevo.bgbilling.client.common.list.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ru.seltevo.common.model.IdTitle;

/**
 * Отрисовка элемента {@link IdTitle} списка в виде "название (код)".
 */
public class TitleIdListCellRenderer
    extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        Object text = value;
        if( value instanceof IdTitle )
        {
            IdTitle item = (IdTitle)value;
            text = (item.getTitle() != null ? item.getTitle() : "") + " (" + item.getId() + ")";
        }
        return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
    }
}
