package ru.seltevo.bgbilling.kernel.tariff.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос перед изменением тарифа договора: обработчик может запретить изменение, вернув ошибку.
 */
@XmlRootElement
public class ContractTariffBeforeUpdateEvent
	extends LocalEvent
	implements ErrorReturnableEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffBeforeUpdateEvent.class );

	private ContractTariff contractTariff;

	private String error;

	public ContractTariffBeforeUpdateEvent()
	{
	}

	public ContractTariffBeforeUpdateEvent( int contractId, int userId, ContractTariff contractTariff )
	{
		super( 0, contractId, userId );
		this.contractTariff = contractTariff;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	@Override
	public String getError()
	{
		return error;
	}

	@Override
	public void setError( String error )
	{
		this.error = error;
	}
}
