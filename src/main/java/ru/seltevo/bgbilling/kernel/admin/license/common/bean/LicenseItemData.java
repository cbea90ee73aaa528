package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Строка лицензии компонента: название, количество ("текущее:разрешённое") и дата окончания
 * (dd.MM.yyyy).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseItemData
{
	private String title;
	private String count;
	private String date;

	public static Builder builder()
	{
		return new Builder();
	}

	public String getTitle()
	{
		return title;
	}

	public String getCount()
	{
		return count;
	}

	public String getDate()
	{
		return date;
	}

	public static class Builder
	{
		private final LicenseItemData data = new LicenseItemData();

		public Builder setTitle( String title )
		{
			data.title = title;
			return this;
		}

		public Builder setCount( String count )
		{
			data.count = count;
			return this;
		}

		public Builder setDate( String date )
		{
			data.date = date;
			return this;
		}

		public LicenseItemData build()
		{
			return data;
		}
	}
}
