package ru.seltevo.bgbilling.kernel.contract.period.server.event;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Удалён период договора.
 */
@XmlRootElement
public class ContractPeriodDeleteEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractPeriodDeleteEvent.class );

	@XmlElement
	private ContractPeriod contractPeriod;

	protected ContractPeriodDeleteEvent()
	{
	}

	public ContractPeriodDeleteEvent( ContractPeriod contractPeriod, int userId )
	{
		super( 0, contractPeriod.getContractId(), userId );
		this.contractPeriod = contractPeriod;
	}

	public ContractPeriod getContractPeriod()
	{
		return contractPeriod;
	}
}
