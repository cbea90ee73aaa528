package seltevo.billing.server.contract.logon;

import java.util.Date;

import ru.seltevo.common.model.ContractIdable;

/**
 * Информация о входе или о попытке входа абонента в ЛК.
 * 
 */
public class ContractLogonBase
	implements ContractIdable
{
    /**
     * -1 means no contract has been set.
     */
    private int contractId = -1;
    private String contractTitle = null;
    private Date dateTime = null;
	private String remoteIP = null;

	/**
	 * Возвращает ID абонента.
	 * @return ID абонента
	 */
	@Override
	public int getContractId()
	{
		return this.contractId;
	}

	/**
	 * Устанавливает ID абонента.
	 * @param contractId ID абонента
	 */
	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	/**
	 * Возвращает дату если записи о входе в ЛК.
	 * @return дата если записи о входе в ЛК
	 */
	public Date getDateTime()
	{
		return this.dateTime;
	}

	/**
	 * Устанавливает дату если записи о входе в ЛК.
	 * @param dateTime дата если записи о входе в ЛК
	 */
	public void setDateTime( Date dateTime )
	{
		this.dateTime = dateTime;
	}

	/**
	 * Возвращает IP адрес клиента.
	 * @return IP адрес клиента
	 */
	public String getRemoteIP()
	{
		return this.remoteIP;
	}

	/**
	 * Устанавливает IP адрес клиента.
	 * @param remoteIP IP адрес клиента
	 */
	public void setRemoteIP( String remoteIP )
	{
		this.remoteIP = remoteIP;
	}
	
	/**
	 * Возвращает номер ЛС.
	 * @return номер ЛС
	 */
	public String getContractTitle()
	{
	    // Never returns null; a missing title shows as "[Не найден]", for example when the joined
	    // contract row is absent.
	    return this.contractTitle != null ? this.contractTitle : "[Не найден]";
	}

	/**
	 * Устанавливает номер ЛС.
	 * @param contractTitle номер ЛС
	 */
	public void setContractTitle(String contractTitle)
	{
	    this.contractTitle = contractTitle;
	}
}
