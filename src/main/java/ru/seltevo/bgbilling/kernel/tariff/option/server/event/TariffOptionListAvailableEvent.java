package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import java.util.Date;
import java.util.List;
import java.util.Set;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос списка тарифных опций, доступных договору: обработчик может изменить или заменить
 * список tariffOptionList (флаг enable опции - доступность).
 */
@XmlRootElement
public class TariffOptionListAvailableEvent
	extends LocalEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( TariffOptionListAvailableEvent.class );

	private Date date;

	@XmlTransient
	private transient Contract contract;

	private Set<Integer> tariffIds;

	private List<ContractTariffOption> currentContractOptionList;

	private boolean onlyAvailable;

	private boolean web;

	private List<TariffOption> tariffOptionList;

	protected TariffOptionListAvailableEvent()
	{
	}

	public TariffOptionListAvailableEvent( int contractId, int userId, Date date, Contract contract, Set<Integer> tariffIds,
										   List<ContractTariffOption> currentContractOptionList, boolean onlyAvailable, boolean web,
										   List<TariffOption> tariffOptionList )
	{
		super( 0, contractId, userId );
		this.date = date;
		this.contract = contract;
		this.tariffIds = tariffIds;
		this.currentContractOptionList = currentContractOptionList;
		this.onlyAvailable = onlyAvailable;
		this.web = web;
		this.tariffOptionList = tariffOptionList;
	}

	public Date getDate()
	{
		return date;
	}

	public Contract getContract()
	{
		return contract;
	}

	public Set<Integer> getTariffIds()
	{
		return tariffIds;
	}

	public List<ContractTariffOption> getCurrentContractOptionList()
	{
		return currentContractOptionList;
	}

	public boolean isOnlyAvailable()
	{
		return onlyAvailable;
	}

	public boolean isWeb()
	{
		return web;
	}

	public List<TariffOption> getTariffOptionList()
	{
		return tariffOptionList;
	}

	public void setTariffOptionList( List<TariffOption> tariffOptionList )
	{
		this.tariffOptionList = tariffOptionList;
	}
}
