package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Перенос объекта на другой договор (0 - удаление объекта).
 */
@XmlRootElement
public class ObjectMoveEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ObjectMoveEvent.class );

    private int objectId;

    private int toContractId;

    protected ObjectMoveEvent()
    {
    }

    public ObjectMoveEvent( int userId, int contractId, int objectId, int toContractId )
    {
        super( 0, contractId, userId );
        this.objectId = objectId;
        this.toContractId = toContractId;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public int getToContractId()
    {
        return toContractId;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; objectId: " ).append( objectId );
        sb.append( "; toContractId: " ).append( toContractId );
    }
}
