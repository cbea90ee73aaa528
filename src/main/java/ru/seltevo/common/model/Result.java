package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Список данных со страничным просмотром, сериализуемый JAXB.
 */
@XmlRootElement
public class Result<T>
{
	private List<T> list;

	private Page page;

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

	@Override
	public String toString()
	{
		return "Result [list=" + list + ", page=" + page + "]";
	}
}
