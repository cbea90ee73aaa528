package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.Date;

/**
 * Строка списка лицензий (без содержимого); упорядочивается по дате создания, затем по коду.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseDataDTO
	implements Comparable<LicenseDataDTO>
{
	private int id;
	private boolean active;
	private Date createDate;
	private int count;
	private Storage storage;
	private String hash;

	public LicenseDataDTO()
	{
	}

	public LicenseDataDTO( int id, boolean active, Date createDate, int count, Storage storage, String hash )
	{
		this.id = id;
		this.active = active;
		this.createDate = createDate;
		this.count = count;
		this.storage = storage;
		this.hash = hash;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive( boolean active )
	{
		this.active = active;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate( Date createDate )
	{
		this.createDate = createDate;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount( int count )
	{
		this.count = count;
	}

	public Storage getStorage()
	{
		return storage;
	}

	public void setStorage( Storage storage )
	{
		this.storage = storage;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash( String hash )
	{
		this.hash = hash;
	}

	@Override
	public int compareTo( LicenseDataDTO o )
	{
		if( createDate != null && o.createDate != null )
		{
			int result = createDate.compareTo( o.createDate );
			if( result != 0 )
			{
				return result;
			}
		}
		else if( createDate != null || o.createDate != null )
		{
			return createDate == null ? -1 : 1;
		}
		return Integer.compare( id, o.id );
	}
}
