package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Лицевой счёт контрагента и число привязанных к нему договоров.
 */
public class CustomerAccount implements Serializable
{
	private long account;

	private int contractCount;

 	public CustomerAccount()
 	{
 	}

 	public CustomerAccount( long account, int contractCount )
 	{
 		this.account = account;
 		this.contractCount = contractCount;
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

	@XmlAttribute
	public int getContractCount()
	{
		return contractCount;
	}

	public void setContractCount( int contractCount )
	{
		this.contractCount = contractCount;
	}
}
