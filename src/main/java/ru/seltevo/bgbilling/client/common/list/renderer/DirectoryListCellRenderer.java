package ru.seltevo.bgbilling.client.common.list.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Отрисовка элемента справочника {@link IdTitle} в списке: название с иконкой элемента справочника,
 * код - во всплывающей подсказке.
 */
public class DirectoryListCellRenderer
    extends DefaultListCellRenderer
{
    private static final javax.swing.Icon ICON = ClientUtils.getIcon( "leaf.png" );

    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        Object text = value instanceof IdTitle ? ((IdTitle)value).getTitle() : value;
        super.getListCellRendererComponent( list, text != null ? text : "", index, isSelected, cellHasFocus );
        setIcon( ICON );
        setToolTipText( value instanceof IdTitle ? "Код: " + ((IdTitle)value).getId() : null );
        return this;
    }
}
