package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Договор (строка таблицы contract).
 * superId: -1 - головной договор, 0 - независимый, больше 0 - код головного договора субдоговора.
 * subMode: 0 - зависимый субдоговор, 1 - независимый субдоговор.
 */
public class Contract implements Serializable
{
	private int id;

	private String title;

	private String pswd;

	private String comment = "";

	private int balanceMode;

	private BigDecimal balanceLimit = BigDecimal.ZERO;

	private long groups;

	private int fc;

	private int paramGroup;

	private Date dateFrom;

	private Date dateTo;

	private int del;

	private int superId;

	private String dependSubList = "";

	private int subMode;

	private int status;

	private int titlePatternId;

	private Calendar statusDate;

	private int domainId;

 	/**
 	 * Головной договор.
 	 */
 	public boolean isSuper()
 	{
 		return superId == -1;
 	}

 	/**
 	 * Независимый договор (вне иерархии).
 	 */
 	public boolean isIndepend()
 	{
 		return superId == 0;
 	}

 	/**
 	 * Субдоговор.
 	 */
 	public boolean isSub()
 	{
 		return superId > 0;
 	}

 	/**
 	 * Зависимый субдоговор (баланс головного).
 	 */
 	public boolean isDependSub()
 	{
 		return superId > 0 && subMode == 0;
 	}

 	/**
 	 * Независимый субдоговор.
 	 */
 	public boolean isIndependSub()
 	{
 		return superId > 0 && subMode == 1;
 	}

 	/**
 	 * Договор в виде бина ядра.
 	 */
 	public ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract getNewContract()
 	{
 		return ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract.builder()
 			.setId( id )
 			.setTitle( title )
 			.setPassword( pswd )
 			.setComment( comment )
 			.setBalanceMode( (byte)balanceMode )
 			.setBalanceLimit( balanceLimit )
 			.setGroups( groups )
 			.setPersonType( (byte)fc )
 			.setParamGroupId( paramGroup )
 			.setDateFrom( dateFrom )
 			.setDateTo( dateTo )
 			.setHidden( del != 0 )
 			.setSuperContractId( superId )
 			.setDependSubList( dependSubList )
 			.setBalanceSubMode( (byte)subMode )
 			.setStatus( (byte)status )
 			.setStatusTimeChange( statusDate != null ? statusDate.getTime() : null )
 			.setCommentPatternId( titlePatternId )
 			.setDomainId( domainId )
 			.build();
 	}

 	@Override
 	public String toString()
 	{
 		return "Contract: id=" + id + "; title=" + title;
 	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getPswd()
	{
		return pswd;
	}

	public void setPswd( String pswd )
	{
		this.pswd = pswd;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getBalanceMode()
	{
		return balanceMode;
	}

	public void setBalanceMode( int balanceMode )
	{
		this.balanceMode = balanceMode;
	}

	public BigDecimal getBalanceLimit()
	{
		return balanceLimit;
	}

	public void setBalanceLimit( BigDecimal balanceLimit )
	{
		this.balanceLimit = balanceLimit;
	}

	public long getGroups()
	{
		return groups;
	}

	public void setGroups( long groups )
	{
		this.groups = groups;
	}

	public int getFc()
	{
		return fc;
	}

	public void setFc( int fc )
	{
		this.fc = fc;
	}

	public int getParamGroup()
	{
		return paramGroup;
	}

	public void setParamGroup( int paramGroup )
	{
		this.paramGroup = paramGroup;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public int getDel()
	{
		return del;
	}

	public void setDel( int del )
	{
		this.del = del;
	}

	public int getSuperId()
	{
		return superId;
	}

	public void setSuperId( int superId )
	{
		this.superId = superId;
	}

	public String getDependSubList()
	{
		return dependSubList;
	}

	public void setDependSubList( String dependSubList )
	{
		this.dependSubList = dependSubList;
	}

	public int getSubMode()
	{
		return subMode;
	}

	public void setSubMode( int subMode )
	{
		this.subMode = subMode;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public int getTitlePatternId()
	{
		return titlePatternId;
	}

	public void setTitlePatternId( int titlePatternId )
	{
		this.titlePatternId = titlePatternId;
	}

	public Calendar getStatusDate()
	{
		return statusDate;
	}

	public void setStatusDate( Calendar statusDate )
	{
		this.statusDate = statusDate;
	}

	public int getDomainId()
	{
		return domainId;
	}

	public void setDomainId( int domainId )
	{
		this.domainId = domainId;
	}
}
