package ru.seltevo.bgbilling.kernel.integration.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.common.model.Id;

/**
 * Строка реестра: договор, сумма, тип и комментарий платежа (расхода), созданный при проведении
 * платёж (расход) и дополнительные параметры строки.
 */
public class RegisterItem
	extends Id
{
	private int registerId;
	private Date date;
	private int contractId;
	private String contract;
	private BigDecimal summa = BigDecimal.ZERO;
	private int balanceItemId;
	private int balanceItemTypeId;
	private String balanceItemComment;
	private String operationTypeTitle;
	private String externalId;
	private Map<String, String> extraParametersMap = new LinkedHashMap<String, String>();

	public int getRegisterId()
	{
		return registerId;
	}

	public void setRegisterId( int registerId )
	{
		this.registerId = registerId;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	/**
	 * Договор для отображения: "номер (комментарий)".
	 */
	public String getContract()
	{
		return contract;
	}

	public void setContract( String contract )
	{
		this.contract = contract;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	public void setSumma( BigDecimal summa )
	{
		this.summa = summa;
	}

	/**
	 * Код платежа (расхода), созданного при проведении реестра; 0 - не проведена.
	 */
	public int getBalanceItemId()
	{
		return balanceItemId;
	}

	public void setBalanceItemId( int balanceItemId )
	{
		this.balanceItemId = balanceItemId;
	}

	public int getBalanceItemTypeId()
	{
		return balanceItemTypeId;
	}

	public void setBalanceItemTypeId( int balanceItemTypeId )
	{
		this.balanceItemTypeId = balanceItemTypeId;
	}

	public String getBalanceItemComment()
	{
		return balanceItemComment;
	}

	public void setBalanceItemComment( String balanceItemComment )
	{
		this.balanceItemComment = balanceItemComment;
	}

	public String getOperationTypeTitle()
	{
		return operationTypeTitle;
	}

	public void setOperationTypeTitle( String operationTypeTitle )
	{
		this.operationTypeTitle = operationTypeTitle;
	}

	/**
	 * Идентификатор строки во внешней системе (из файла реестра).
	 */
	public String getExternalId()
	{
		return externalId;
	}

	public void setExternalId( String externalId )
	{
		this.externalId = externalId;
	}

	public Map<String, String> getExtraParametersMap()
	{
		return extraParametersMap;
	}

	public void setExtraParametersMap( Map<String, String> extraParametersMap )
	{
		this.extraParametersMap = extraParametersMap;
	}

	/**
	 * Дополнительные параметры строкой "ключ=значение; ...".
	 */
	public String extraParametersAsString()
	{
		StringBuilder sb = new StringBuilder();
		if( extraParametersMap != null )
		{
			for( Map.Entry<String, String> e : extraParametersMap.entrySet() )
			{
				if( sb.length() > 0 )
				{
					sb.append( "; " );
				}
				sb.append( e.getKey() ).append( '=' ).append( e.getValue() );
			}
		}
		return sb.toString();
	}
}
