package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.SerialUtils;

/**
 * Тарифная опция договора деактивирована.
 */
@XmlRootElement
public class TariffOptionDeactivatedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffOptionDeactivatedEvent.class );

	private ContractTariffOption contractTariffOption;

	private TariffOptionActivateMode mode;

	private TariffOption option;

	public TariffOptionDeactivatedEvent()
	{
	}

	public TariffOptionDeactivatedEvent( int userId, ContractTariffOption contractTariffOption, TariffOptionActivateMode mode, TariffOption option )
	{
		super( 0, contractTariffOption.getContractId(), userId );
		this.contractTariffOption = contractTariffOption;
		this.mode = mode;
		this.option = option;
	}

	public ContractTariffOption getContractTariffOption()
	{
		return contractTariffOption;
	}

	public TariffOptionActivateMode getMode()
	{
		return mode;
	}

	public TariffOption getOption()
	{
		return option;
	}
}
