/*
 * Queue event raised for a change to a contract's comment, carrying the contract id and the acting
 * user.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;

@XmlRootElement
public class ContractCommentUpdateEvent
    extends QueueEvent
{
    protected ContractCommentUpdateEvent()
    {
    }

    public ContractCommentUpdateEvent( int userId, int contractId )
    {
        // Passes a fixed 0 first, then the arguments in the swapped order contractId, userId.
        super( 0, contractId, userId );
    }
}
