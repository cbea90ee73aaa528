package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Список данных со страничным просмотром, сериализуемый JAXB.
 */
@XmlRootElement
public class Result<T>
{
	private List<T> list;

	private Page page;

	/** Дополнительные данные результата для представления (например, списки для фильтров). */
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public Result()
	{
		this( new ArrayList<T>(), null );
	}

	public Result( List<T> list )
	{
		this( list, null );
	}

	public Result( List<T> list, Page page )
	{
		this.list = list;
		this.page = page;
	}

	public List<T> getList()
	{
		return list;
	}

	public void setList( List<T> list )
	{
		this.list = list;
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage( Page page )
	{
		this.page = page;
	}

	public void setAttribute( String name, Object value )
	{
		attributes.put( name, value );
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	@XmlTransient
	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	/**
	 * Строковые атрибуты для передачи в XML (значения других типов в XML не передаются).
	 */
	public Map<String, String> getStringAttributes()
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		for( Map.Entry<String, Object> entry : attributes.entrySet() )
		{
			if( entry.getValue() instanceof String )
			{
				result.put( entry.getKey(), (String)entry.getValue() );
			}
		}
		return result;
	}

	public void setStringAttributes( Map<String, String> stringAttributes )
	{
		if( stringAttributes != null )
		{
			attributes.putAll( stringAttributes );
		}
	}

	@Override
	public String toString()
	{
		return "Result [list=" + list + ", page=" + page + "]";
	}
}
