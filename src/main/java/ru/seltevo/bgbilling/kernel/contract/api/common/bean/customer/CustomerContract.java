package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Договор контрагента.
 */
public class CustomerContract implements Serializable
{
	private int contractId;

	private String title;

	private String comment;

	private long account;

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	@XmlAttribute
	public long getAccount()
	{
		return account;
	}

	public void setAccount( long account )
	{
		this.account = account;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final CustomerContract result = new CustomerContract();

		private Builder()
		{
		}

		public Builder setContractId( int contractId )
		{
			result.contractId = contractId;
			return this;
		}

		public Builder setTitle( String title )
		{
			result.title = title;
			return this;
		}

		public Builder setComment( String comment )
		{
			result.comment = comment;
			return this;
		}

		public Builder setAccount( long account )
		{
			result.account = account;
			return this;
		}

		public CustomerContract build()
		{
			return result;
		}
	}
}
