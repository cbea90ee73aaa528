package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.SerialUtils;

/**
 * Список групп тарифов, доступных договору: обработчик может изменить список.
 */
@XmlRootElement
public class ContractTariffGroupListEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffGroupListEvent.class );

    private List<TariffGroup> tariffGroups;

    protected ContractTariffGroupListEvent()
    {
    }

    public ContractTariffGroupListEvent( int userId, int contractId, List<TariffGroup> tariffGroups )
    {
        super( 0, contractId, userId );
        this.tariffGroups = tariffGroups;
    }

    public List<TariffGroup> getTariffGroups()
    {
        return tariffGroups;
    }

    public void setTariffGroups( List<TariffGroup> tariffGroups )
    {
        this.tariffGroups = tariffGroups;
    }
}
