package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.common.model.Id;

/**
 * Задание изменения лимита договора на сумму deltaSum в дату date (таблица contract_limit_period).
 */
public class LimitChangeTask extends Id implements Serializable
{
	private int contractId;

	private Date date;

	private int userId;

	private BigDecimal deltaSum;

	private ContractLimitAvtoStatus status;

	private boolean createByContract;

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public BigDecimal getDeltaSum()
	{
		return deltaSum;
	}

	public void setDeltaSum( BigDecimal deltaSum )
	{
		this.deltaSum = deltaSum;
	}

	public ContractLimitAvtoStatus getStatus()
	{
		return status;
	}

	public void setStatus( ContractLimitAvtoStatus status )
	{
		this.status = status;
	}

	public boolean isCreateByContract()
	{
		return createByContract;
	}

	public void setCreateByContract( boolean createByContract )
	{
		this.createByContract = createByContract;
	}
}
