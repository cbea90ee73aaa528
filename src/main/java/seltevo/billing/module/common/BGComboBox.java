package seltevo.billing.module.common;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;

import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Id;

/**
 * Выпадающий список с поддержкой элементов-разделителей и выбора по коду элемента
 * ({@link ComboBoxItem}, {@link Id}).
 */
public class BGComboBox<T>
    extends JComboBox<T>
{
    /** Разделитель без подписи. */
    public static final Separator SEPARATOR = new Separator( "" );

    public BGComboBox()
    {
        super( new DefaultComboBoxModel<T>() );
        init();
    }

    public BGComboBox( List<? extends T> items )
    {
        this();
        if( items != null )
        {
            for( T item : items )
            {
                addItem( item );
            }
        }
    }

    public BGComboBox( T[] items )
    {
        super( new DefaultComboBoxModel<T>( items ) );
        init();
    }

    private void init()
    {
        setRenderer( new BGComboBoxRenderer() );
    }

    @Override
    public void setSelectedItem( Object item )
    {
        // разделитель выбрать нельзя
        if( item instanceof Separator )
        {
            return;
        }
        super.setSelectedItem( item );
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem()
    {
        return (T)super.getSelectedItem();
    }

    @Override
    public void setSelectedIndex( int index )
    {
        if( index >= 0 && index < getItemCount() && getItemAt( index ) instanceof Separator )
        {
            return;
        }
        super.setSelectedIndex( index );
    }

    /**
     * Код выбранного элемента в виде строки, "" если ничего не выбрано.
     */
    public String getSelectedId()
    {
        return getItemId( getSelectedItem() );
    }

    /**
     * Выбор элемента по коду.
     * @return true, если элемент найден
     */
    public boolean setSelectedId( String id )
    {
        if( id == null )
        {
            return false;
        }
        for( int i = 0; i < getItemCount(); i++ )
        {
            T item = getItemAt( i );
            if( !(item instanceof Separator) && id.equals( getItemId( item ) ) )
            {
                setSelectedIndex( i );
                return true;
            }
        }
        return false;
    }

    public boolean setSelectedId( int id )
    {
        return setSelectedId( String.valueOf( id ) );
    }

    protected static String getItemId( Object item )
    {
        if( item == null || item instanceof Separator )
        {
            return "";
        }
        if( item instanceof ComboBoxItem )
        {
            Object object = ((ComboBoxItem)item).getObject();
            return object != null ? String.valueOf( object ) : "";
        }
        if( item instanceof Id )
        {
            return String.valueOf( ((Id)item).getId() );
        }
        return String.valueOf( item );
    }

    /**
     * Разделитель в списке, не может быть выбран.
     */
    public static class Separator
        extends ComboBoxItem
    {
        public Separator( String title )
        {
            super( null, title );
        }
    }

    private static class BGComboBoxRenderer
        extends DefaultListCellRenderer
    {
        private final JSeparator separator = new JSeparator( JSeparator.HORIZONTAL );

        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            if( value instanceof Separator )
            {
                String title = ((Separator)value).getTitle();
                if( title == null || title.length() == 0 )
                {
                    return separator;
                }
                Component c = super.getListCellRendererComponent( list, "── " + title + " ──", index, false, false );
                setEnabled( false );
                return c;
            }
            Object text = value instanceof GuiTitlable ? ((GuiTitlable)value).getGuiTitle() : value;
            return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
        }
    }
}
