package ru.seltevo.common.client.list;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Id;

/**
 * Список с моделью {@link DefaultListModel}: заполнение списком, выбор по коду,
 * фильтрация отображаемых элементов.
 */
public class BGUList<T>
    extends JList<T>
{
    private List<T> data = new ArrayList<T>();
    private Predicate<? super T> filter = null;

    public BGUList()
    {
        super( new DefaultListModel<T>() );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setCellRenderer( new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
            {
                Object text = value instanceof GuiTitlable ? ((GuiTitlable)value).getGuiTitle() : value;
                return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
            }
        } );
    }

    public BGUList( List<? extends T> data )
    {
        this();
        setData( data );
    }

    @Override
    public DefaultListModel<T> getModel()
    {
        return (DefaultListModel<T>)super.getModel();
    }

    /**
     * Заполнение списка; выбранный элемент сохраняется, если он есть в новых данных.
     */
    public void setData( Collection<? extends T> data )
    {
        T selected = getSelectedValue();
        this.data = data != null ? new ArrayList<T>( data ) : new ArrayList<T>();
        refill();
        if( selected != null )
        {
            setSelectedValue( selected, true );
        }
    }

    /** Все элементы списка (без учета фильтра). */
    public List<T> getData()
    {
        return Collections.unmodifiableList( data );
    }

    public Optional<T> optSelectedValue()
    {
        return Optional.ofNullable( getSelectedValue() );
    }

    /** Выбор элемента по коду ({@link Id}). */
    public boolean setSelectedId( int id )
    {
        return setSelectedId( id, true );
    }

    /**
     * Выбор элемента по коду ({@link Id}).
     * @param scroll прокрутить список к выбранному элементу
     */
    public boolean setSelectedId( int id, boolean scroll )
    {
        DefaultListModel<T> model = getModel();
        for( int i = 0; i < model.getSize(); i++ )
        {
            T item = model.getElementAt( i );
            if( item instanceof Id && ((Id)item).getId() == id )
            {
                setSelectedIndex( i );
                if( scroll )
                {
                    ensureIndexIsVisible( i );
                }
                return true;
            }
        }
        return false;
    }

    /** Показывать только элементы, удовлетворяющие условию. */
    public void setFilter( Predicate<? super T> filter )
    {
        this.filter = filter;
        refill();
    }

    /** Показывать элементы, название которых содержит текст (без учета регистра). */
    public void setFilter( String text )
    {
        if( text == null || text.trim().length() == 0 )
        {
            resetFilter();
            return;
        }
        final String lower = text.trim().toLowerCase();
        setFilter( item -> String.valueOf( item instanceof GuiTitlable ? ((GuiTitlable)item).getGuiTitle() : item ).toLowerCase().contains( lower ) );
    }

    public void resetFilter()
    {
        setFilter( (Predicate<? super T>)null );
    }

    public void add( T item )
    {
        data.add( item );
        if( filter == null || filter.test( item ) )
        {
            getModel().addElement( item );
        }
    }

    public void addAll( Collection<? extends T> items )
    {
        for( T item : items )
        {
            add( item );
        }
    }

    private void refill()
    {
        DefaultListModel<T> model = getModel();
        model.clear();
        List<T> visible = new ArrayList<T>();
        for( T item : data )
        {
            if( filter == null || filter.test( item ) )
            {
                visible.add( item );
            }
        }
        model.addAll( visible );
    }
}
