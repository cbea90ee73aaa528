package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос списка карточек договора: обработчик может дополнить список.
 */
@XmlRootElement
public class GetContractCardsListEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetContractCardsListEvent.class );

    private List<ContractCard> cards;

    protected GetContractCardsListEvent()
    {
    }

    public GetContractCardsListEvent( int userId, int contractId, List<ContractCard> cards )
    {
        super( 0, contractId, userId );
        this.cards = cards;
    }

    public List<ContractCard> getCards()
    {
        return cards;
    }
}
