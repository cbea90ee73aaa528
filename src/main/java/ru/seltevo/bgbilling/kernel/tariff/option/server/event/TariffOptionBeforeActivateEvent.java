package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос перед активацией тарифной опции договора. Обработчик может запретить активацию
 * (activate = false, message - причина), заменить или убрать расход (charge) и изменить
 * подключаемую опцию.
 */
@XmlRootElement
public class TariffOptionBeforeActivateEvent
	extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffOptionBeforeActivateEvent.class );

	@XmlTransient
	private transient Contract contract;

	private TariffOption option;

	private TariffOptionActivateMode mode;

	private Charge charge;

	private ContractTariffOption contractTariffOption;

	private boolean activate;

	private String message;

	protected TariffOptionBeforeActivateEvent()
	{
	}

	public TariffOptionBeforeActivateEvent( int contractId, int userId, Contract contract, TariffOption option, TariffOptionActivateMode mode,
											Charge charge, ContractTariffOption contractTariffOption, boolean activate )
	{
		super( 0, contractId, userId );
		this.contract = contract;
		this.option = option;
		this.mode = mode;
		this.charge = charge;
		this.contractTariffOption = contractTariffOption;
		this.activate = activate;
	}

	public Contract getContract()
	{
		return contract;
	}

	public TariffOption getOption()
	{
		return option;
	}

	public TariffOptionActivateMode getMode()
	{
		return mode;
	}

	public Charge getCharge()
	{
		return charge;
	}

	public void setCharge( Charge charge )
	{
		this.charge = charge;
	}

	public ContractTariffOption getContractTariffOption()
	{
		return contractTariffOption;
	}

	public void setContractTariffOption( ContractTariffOption contractTariffOption )
	{
		this.contractTariffOption = contractTariffOption;
	}

	public boolean isActivate()
	{
		return activate;
	}

	public void setActivate( boolean activate )
	{
		this.activate = activate;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}
}
