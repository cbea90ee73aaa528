package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Фильтр журнала запросов пользователей: пользователь, договор, модуль и действие
 * (значения меньше 1 и пустые строки - без отбора).
 */
public class BGSQueryLogParam
{
	private int userId = -1;
	private int contractId = -1;
	private String moduleId;
	private String actionId;

	@XmlAttribute
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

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
	public String getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( String moduleId )
	{
		this.moduleId = moduleId;
	}

	@XmlAttribute
	public String getActionId()
	{
		return actionId;
	}

	public void setActionId( String actionId )
	{
		this.actionId = actionId;
	}
}
