package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр договора: тип, позиция сортировки и флаги (история, запись и чтение абонентом, всегда видимый).
 */
public class ContractParameterPref extends IdTitle implements Serializable
{
	private ContractParameterPrefType type = ContractParameterPrefType.TYPE_UNKNOWN;

	private int sort;

	private boolean history;

	private boolean write;

	private boolean read;

	private boolean alwaysVisible;

	public ContractParameterPrefType getType()
	{
		return type;
	}

	public void setType( ContractParameterPrefType type )
	{
		this.type = type;
	}

	@XmlAttribute
	public int getSort()
	{
		return sort;
	}

	public void setSort( int sort )
	{
		this.sort = sort;
	}

	@XmlAttribute
	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}

	@XmlAttribute
	public boolean isWrite()
	{
		return write;
	}

	public void setWrite( boolean write )
	{
		this.write = write;
	}

	@XmlAttribute
	public boolean isRead()
	{
		return read;
	}

	public void setRead( boolean read )
	{
		this.read = read;
	}

	@XmlAttribute
	public boolean isAlwaysVisible()
	{
		return alwaysVisible;
	}

	public void setAlwaysVisible( boolean alwaysVisible )
	{
		this.alwaysVisible = alwaysVisible;
	}
}
