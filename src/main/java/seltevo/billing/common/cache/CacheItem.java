package seltevo.billing.common.cache;

import org.w3c.dom.Document;

/**
 * Закэшированный справочник: ключ, версия и документ с данными.
 */
public class CacheItem
{
	private String key;
	private long version;
	private Document document;

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	/**
	 * Версия данных (время загрузки в мс).
	 */
	public long getVersion()
	{
		return version;
	}

	public void setVersion( long version )
	{
		this.version = version;
	}

	public Document getDocument()
	{
		return document;
	}

	public void setDocument( Document document )
	{
		this.document = document;
	}
}
