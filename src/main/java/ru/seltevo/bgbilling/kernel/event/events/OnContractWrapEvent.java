package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Договор переоформлен на новый договор.
 */
@XmlRootElement
public class OnContractWrapEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( OnContractWrapEvent.class );

    private int newContractId;

    private Date dateOpen;

    protected OnContractWrapEvent()
    {
    }

    public OnContractWrapEvent( int contractId, int newContractId, Date dateOpen )
    {
        super( 0, contractId, -1 );
        this.newContractId = newContractId;
        this.dateOpen = dateOpen;
    }

    public int getNewContractId()
    {
        return newContractId;
    }

    public Date getDateOpen()
    {
        return dateOpen;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; newContractId: " ).append( newContractId );
        sb.append( "; dateOpen: " ).append( dateOpen );
    }
}
