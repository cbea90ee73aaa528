package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Сообщения для абонента на странице баланса личного кабинета.
 */
@XmlRootElement
public class ContractWebMessagesEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractWebMessagesEvent.class );

    private List<String> messages = new ArrayList<String>();

    protected ContractWebMessagesEvent()
    {
    }

    public ContractWebMessagesEvent( int contractId )
    {
        super( 0, contractId, -1 );
    }

    public List<String> getMessages()
    {
        return messages;
    }

    public void setMessages( List<String> messages )
    {
        this.messages = messages;
    }
}
