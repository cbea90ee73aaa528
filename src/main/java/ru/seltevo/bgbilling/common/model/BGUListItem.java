package ru.seltevo.bgbilling.common.model;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.ListItem;

/**
 * Элемент списков клиента: код (числовой или строковый), заголовок, отметка выбора и
 * произвольные атрибуты.
 */
public class BGUListItem
	extends IdTitle
{
	/** Код в исходном строковом виде (может быть нечисловым). */
	private String idStr;
	private boolean selected;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public BGUListItem()
	{
		this( 0, "" );
	}

	public BGUListItem( int id, String title )
	{
		super( id, title );
		this.idStr = String.valueOf( id );
	}

	public BGUListItem( int id, String title, boolean selected )
	{
		this( id, title );
		this.selected = selected;
	}

	/**
	 * @param id код; нечисловой код дает числовой код 0
	 */
	public BGUListItem( String id, String title )
	{
		super( parseId( id ), title );
		this.idStr = id;
	}

	/**
	 * Элемент с кодом и заголовком объекта.
	 */
	public BGUListItem( ListItem item )
	{
		this( item.getId(), item.getTitle() );
	}

	private static int parseId( String id )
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

	@Override
	public BGUListItem setId( int value )
	{
		super.setId( value );
		this.idStr = String.valueOf( value );
		return this;
	}

	/**
	 * Код в исходном строковом виде.
	 */
	public String getIdStr()
	{
		return idStr;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	/**
	 * Меняет отметку выбора на противоположную.
	 */
	public void invertSelected()
	{
		selected = !selected;
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	public BGUListItem setAttribute( String name, Object value )
	{
		attributes.put( name, value );
		return this;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
