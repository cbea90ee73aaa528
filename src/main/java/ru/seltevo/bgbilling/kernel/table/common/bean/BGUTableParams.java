package ru.seltevo.bgbilling.kernel.table.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Parameters of a table data source request: contract, period, page, sort and free named
 * parameters; setters return this so calls can be chained.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BGUTableParams
{
	private int contractId = -1;
	private Period period;
	private Page page;
	private String[] sort;
	private List<KeyValue> params = new ArrayList<>();

	public BGUTableParams()
	{
	}

	public BGUTableParams( int contractId )
	{
		this.contractId = contractId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public BGUTableParams setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public Period getPeriod()
	{
		return period;
	}

	public BGUTableParams setPeriod( Period period )
	{
		this.period = period;
		return this;
	}

	public Page getPage()
	{
		return page;
	}

	public BGUTableParams setPage( Page page )
	{
		this.page = page;
		return this;
	}

	public String[] getSort()
	{
		return sort;
	}

	public BGUTableParams setSort( String[] sort )
	{
		this.sort = sort;
		return this;
	}

	/**
	 * Adds a named parameter; a parameter with the same name is replaced.
	 */
	public BGUTableParams addParam( String name, String value )
	{
		params.removeIf( a -> a.getKey().equals( name ) );
		params.add( new KeyValue( name, value ) );
		return this;
	}

	/**
	 * Value of the named parameter, or null when it was not given.
	 */
	public String get( String name )
	{
		for( KeyValue keyValue : params )
		{
			if( keyValue.getKey().equals( name ) )
			{
				return keyValue.getValue();
			}
		}
		return null;
	}
}
