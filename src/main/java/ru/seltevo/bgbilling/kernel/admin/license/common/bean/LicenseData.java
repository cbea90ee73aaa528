package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.Date;

/**
 * Лицензия: сведения списка и содержимое (зашифрованный текст файла лицензии и открытый
 * JSON-список компонентов).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseData
{
	private int id;
	private boolean active;
	private Date createDate;
	private int count;
	private Storage storage;
	private String hash;
	private String encryptData;
	private String plainData;

	public static Builder builder()
	{
		return new Builder();
	}

	public int getId()
	{
		return id;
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

	public int getCount()
	{
		return count;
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

	public String getEncryptData()
	{
		return encryptData;
	}

	public String getPlainData()
	{
		return plainData;
	}

	public LicenseDataDTO toLicenseDataDTO()
	{
		return new LicenseDataDTO( id, active, createDate, count, storage, hash );
	}

	public static class Builder
	{
		private final LicenseData data = new LicenseData();

		public Builder setId( int id )
		{
			data.id = id;
			return this;
		}

		public Builder setActive( boolean active )
		{
			data.active = active;
			return this;
		}

		public Builder setCreateDate( Date createDate )
		{
			data.createDate = createDate;
			return this;
		}

		public Builder setCount( int count )
		{
			data.count = count;
			return this;
		}

		public Builder setStorage( Storage storage )
		{
			data.storage = storage;
			return this;
		}

		public Builder setHash( String hash )
		{
			data.hash = hash;
			return this;
		}

		public Builder setEncryptData( String encryptData )
		{
			data.encryptData = encryptData;
			return this;
		}

		public Builder setPlainData( String plainData )
		{
			data.plainData = plainData;
			return this;
		}

		public LicenseData build()
		{
			return data;
		}
	}
}
