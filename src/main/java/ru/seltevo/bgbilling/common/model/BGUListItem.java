package ru.seltevo.bgbilling.common.model;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.ListItem;

/**
 * Элемент списков клиента: код (числовой или строковый), заголовок, отметка выбора и
 * произвольные атрибуты.
 */
public class BGUListItem
	implements Idable, ListItem, GuiTitlable
{
	private String id;
	private String title;
	private boolean selected;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public BGUListItem()
	{
		this( "0", "" );
	}

	public BGUListItem( int id, String title )
	{
		this( String.valueOf( id ), title );
	}

	public BGUListItem( int id, String title, boolean selected )
	{
		this( String.valueOf( id ), title );
		this.selected = selected;
	}

	public BGUListItem( String id, String title )
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Элемент с кодом и заголовком объекта.
	 */
	public BGUListItem( ListItem item )
	{
		this( item.getId(), item.getTitle() );
	}

	/**
	 * Числовой код; для нечислового кода - 0.
	 */
	@Override
	public int getId()
	{
		try
		{
			return id != null ? Integer.parseInt( id.trim() ) : 0;
		}
		catch( NumberFormatException ex )
		{
			return 0;
		}
	}

	/**
	 * Код в исходном строковом виде.
	 */
	public String getIdStr()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = String.valueOf( id );
	}

	public void setId( String id )
	{
		this.id = id;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public String getGuiTitle()
	{
		return title;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	public void setAttribute( String name, Object value )
	{
		attributes.put( name, value );
	}

	@Override
	public String toString()
	{
		return title;
	}
}
