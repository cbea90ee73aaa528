package ru.seltevo.bgbilling.kernel.contract.config.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Значение конфигурации договора в модуле.
 */
public class ContractModuleConfig implements Serializable
{
	private int contractId;

	private String contractTitle;

	private String key;

	private String value;

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public ContractModuleConfig setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	@XmlAttribute
	public String getContractTitle()
	{
		return contractTitle;
	}

	public ContractModuleConfig setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
		return this;
	}

	@XmlAttribute
	public String getKey()
	{
		return key;
	}

	public ContractModuleConfig setKey( String key )
	{
		this.key = key;
		return this;
	}

	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public ContractModuleConfig setValue( String value )
	{
		this.value = value;
		return this;
	}
}
