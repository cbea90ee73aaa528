package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Период включения автоплатежа договора в модуле и пользователи, включившие и выключившие его.
 */
public class ContractAutopayment extends Id implements Serializable
{
	private int contractId;

	private int moduleId;

	private PeriodWithTime period;

	private int userFromId;

	private String userFromName;

	private int userToId;

	private String userToName;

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
	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	@XmlJavaTypeAdapter( JAXBUtils.PeriodWithTimeAdapter.class )
	public PeriodWithTime getPeriod()
	{
		return period;
	}

	public void setPeriod( PeriodWithTime period )
	{
		this.period = period;
	}

	@XmlAttribute
	public int getUserFromId()
	{
		return userFromId;
	}

	public void setUserFromId( int userFromId )
	{
		this.userFromId = userFromId;
	}

	@XmlAttribute
	public String getUserFromName()
	{
		return userFromName;
	}

	public void setUserFromName( String userFromName )
	{
		this.userFromName = userFromName;
	}

	@XmlAttribute
	public int getUserToId()
	{
		return userToId;
	}

	public void setUserToId( int userToId )
	{
		this.userToId = userToId;
	}

	@XmlAttribute
	public String getUserToName()
	{
		return userToName;
	}

	public void setUserToName( String userToName )
	{
		this.userToName = userToName;
	}
}
