package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.time.LocalDateTime;

import ru.seltevo.common.xml.XmlAdapters;

/**
 * Запись истории изменения параметра договора.
 */
public class ContractParameterHistoryData implements Serializable
{
	private LocalDateTime when;

	private String who;

	private String value;

	@XmlAttribute
	@XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class )
	public LocalDateTime getWhen()
	{
		return when;
	}

	public void setWhen( LocalDateTime when )
	{
		this.when = when;
	}

	@XmlAttribute
	public String getWho()
	{
		return who;
	}

	public void setWho( String who )
	{
		this.who = who;
	}

	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ContractParameterHistoryData result = new ContractParameterHistoryData();

		private Builder()
		{
		}

		public Builder setWhen( LocalDateTime when )
		{
			result.when = when;
			return this;
		}

		public Builder setWho( String who )
		{
			result.who = who;
			return this;
		}

		public Builder setValue( String value )
		{
			result.value = value;
			return this;
		}

		public ContractParameterHistoryData build()
		{
			return result;
		}
	}
}
