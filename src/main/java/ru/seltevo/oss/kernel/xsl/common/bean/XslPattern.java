package ru.seltevo.oss.kernel.xsl.common.bean;

/**
 * XSL-шаблон, хранимый в БД: имя файла шаблона, время его изменения (мс) и текст.
 */
public class XslPattern
{
	private String name;
	private long updateTime;
	private String data;

	public String getName()
	{
		return name;
	}

	public XslPattern setName( String name )
	{
		this.name = name;
		return this;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public XslPattern setUpdateTime( long updateTime )
	{
		this.updateTime = updateTime;
		return this;
	}

	public String getData()
	{
		return data;
	}

	public XslPattern setData( String data )
	{
		this.data = data;
		return this;
	}
}
