package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.Calendar;

import ru.seltevo.common.model.IdTitle;

/**
 * Персональный тариф договора.
 */
public class PersonalTariff extends IdTitle implements Serializable
{
	private int contractId;

	private int treeId;

	private Calendar date1;

	private Calendar date2;

	private int pos;

	private boolean useTitleInWeb = true;

	private String titleWeb;

	private String config = "";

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
	public int getTreeId()
	{
		return treeId;
	}

	public void setTreeId( int treeId )
	{
		this.treeId = treeId;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public void setDate1( Calendar date1 )
	{
		this.date1 = date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public void setDate2( Calendar date2 )
	{
		this.date2 = date2;
	}

	@XmlAttribute
	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}

	@XmlAttribute
	public boolean isUseTitleInWeb()
	{
		return useTitleInWeb;
	}

	public void setUseTitleInWeb( boolean useTitleInWeb )
	{
		this.useTitleInWeb = useTitleInWeb;
	}

	@XmlAttribute
	public String getTitleWeb()
	{
		return titleWeb;
	}

	public void setTitleWeb( String titleWeb )
	{
		this.titleWeb = titleWeb;
	}

	@XmlAttribute
	public String getConfig()
	{
		return config;
	}

	public void setConfig( String config )
	{
		this.config = config;
	}
}
