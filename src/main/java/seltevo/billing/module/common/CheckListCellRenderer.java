package seltevo.billing.module.common;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.common.model.BGUListItem;

/**
 * Отрисовка элемента списка флажком: отметка берётся у {@link BGUListItem#isSelected()},
 * текст - toString() элемента.
 */
public class CheckListCellRenderer<T>
    extends JCheckBox
    implements ListCellRenderer<T>
{
    public CheckListCellRenderer()
    {
        setOpaque( true );
        setBorder( BorderFactory.createEmptyBorder( 1, 2, 1, 2 ) );
        setBorderPainted( true );
    }

    @Override
    public Component getListCellRendererComponent( JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus )
    {
        setEnabled( list.isEnabled() );
        setFont( list.getFont() );
        setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
        setForeground( isSelected ? list.getSelectionForeground() : list.getForeground() );
        setSelected( value instanceof BGUListItem && ((BGUListItem)value).isSelected() );
        setText( value != null ? value.toString() : "" );
        setBorder( cellHasFocus ? UIManager.getBorder( "List.focusCellHighlightBorder" ) : BorderFactory.createEmptyBorder( 1, 2, 1, 2 ) );
        return this;
    }
}
