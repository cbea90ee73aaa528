package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Запись журнала смены (отправки) пароля договора.
 */
public class ContractPasswordLogItem extends Id implements Serializable
{
	private Date datetime;

	private int userId;

	private int contractId;

	@XmlAttribute
	public Date getDatetime()
	{
		return datetime;
	}

	public ContractPasswordLogItem setDatetime( Date datetime )
	{
		this.datetime = datetime;
		return this;
	}

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public ContractPasswordLogItem setUserId( int userId )
	{
		this.userId = userId;
		return this;
	}

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public ContractPasswordLogItem setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ContractPasswordLogItem result = new ContractPasswordLogItem();

		private Builder()
		{
		}

		public Builder setId( int id )
		{
			result.id = id;
			return this;
		}

		public Builder setDatetime( Date datetime )
		{
			result.datetime = datetime;
			return this;
		}

		public Builder setUserId( int userId )
		{
			result.userId = userId;
			return this;
		}

		public Builder setContractId( int contractId )
		{
			result.contractId = contractId;
			return this;
		}

		public ContractPasswordLogItem build()
		{
			return result;
		}
	}
}
