package ru.seltevo.bgbilling.kernel.contract.period.server.event;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Добавлен или изменён период договора (oldContractPeriod - null для нового).
 */
@XmlRootElement
public class ContractPeriodUpdateEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractPeriodUpdateEvent.class );

	@XmlElement
	private ContractPeriod oldContractPeriod;

	@XmlElement
	private ContractPeriod contractPeriod;

	protected ContractPeriodUpdateEvent()
	{
	}

	public ContractPeriodUpdateEvent( ContractPeriod oldContractPeriod, ContractPeriod contractPeriod, int contractId, int userId )
	{
		super( 0, contractId, userId );
		this.oldContractPeriod = oldContractPeriod;
		this.contractPeriod = contractPeriod;
	}

	public ContractPeriod getOldContractPeriod()
	{
		return oldContractPeriod;
	}

	public ContractPeriod getContractPeriod()
	{
		return contractPeriod;
	}
}
