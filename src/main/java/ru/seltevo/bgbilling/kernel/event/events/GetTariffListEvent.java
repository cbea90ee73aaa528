package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос тарифов, на которые может перейти договор: непустой список обработчика заменяет расчёт.
 */
@XmlRootElement
public class GetTariffListEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetTariffListEvent.class );

    private ContractTariff contractTariff;

    private TariffGroup tariffGroup;

    private List<TariffPlan> tariffList;

    protected GetTariffListEvent()
    {
    }

    public GetTariffListEvent( int contractId, ContractTariff contractTariff, TariffGroup tariffGroup, int userId )
    {
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
        this.tariffGroup = tariffGroup;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public TariffGroup getTariffGroup()
    {
        return tariffGroup;
    }

    public List<TariffPlan> getTariffList()
    {
        return tariffList;
    }

    public void setTariffList( List<TariffPlan> tariffList )
    {
        this.tariffList = tariffList;
    }
}
