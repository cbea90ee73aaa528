package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Тариф договора (обычный или персональный) для списка тарифов.
 */
public class ContractTariffEntry extends IdTitle implements Serializable
{
	private int treeId;

	private Date dateFrom;

	private Date dateTo;

	private int entityMid;

	private int entityId;

	private boolean personal;

	private int position;

	private int tariffPlanId;

	private String comment;

	private int replacedFromContractTariffId;

	private int replacedFromTariffId;

	private String webTitle;

	private String tariffPlanComment;

	private boolean canCancel;

	@XmlAttribute
	public int getTreeId()
	{
		return treeId;
	}

	public void setTreeId( int treeId )
	{
		this.treeId = treeId;
	}

	@XmlAttribute
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	@XmlAttribute
	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	@XmlAttribute
	public int getEntityMid()
	{
		return entityMid;
	}

	public void setEntityMid( int entityMid )
	{
		this.entityMid = entityMid;
	}

	@XmlAttribute
	public int getEntityId()
	{
		return entityId;
	}

	public void setEntityId( int entityId )
	{
		this.entityId = entityId;
	}

	@XmlAttribute
	public boolean isPersonal()
	{
		return personal;
	}

	public void setPersonal( boolean personal )
	{
		this.personal = personal;
	}

	@XmlAttribute
	public int getPosition()
	{
		return position;
	}

	public void setPosition( int position )
	{
		this.position = position;
	}

	@XmlAttribute
	public int getTariffPlanId()
	{
		return tariffPlanId;
	}

	public void setTariffPlanId( int tariffPlanId )
	{
		this.tariffPlanId = tariffPlanId;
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
	public int getReplacedFromContractTariffId()
	{
		return replacedFromContractTariffId;
	}

	public void setReplacedFromContractTariffId( int replacedFromContractTariffId )
	{
		this.replacedFromContractTariffId = replacedFromContractTariffId;
	}

	@XmlAttribute
	public int getReplacedFromTariffId()
	{
		return replacedFromTariffId;
	}

	public void setReplacedFromTariffId( int replacedFromTariffId )
	{
		this.replacedFromTariffId = replacedFromTariffId;
	}

	@XmlAttribute
	public String getWebTitle()
	{
		return webTitle;
	}

	public void setWebTitle( String webTitle )
	{
		this.webTitle = webTitle;
	}

	@XmlAttribute
	public String getTariffPlanComment()
	{
		return tariffPlanComment;
	}

	public void setTariffPlanComment( String tariffPlanComment )
	{
		this.tariffPlanComment = tariffPlanComment;
	}

	@XmlAttribute
	public boolean isCanCancel()
	{
		return canCancel;
	}

	public void setCanCancel( boolean canCancel )
	{
		this.canCancel = canCancel;
	}
}
