package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Удалён персональный тариф договора.
 */
@XmlRootElement
public class PersonalTariffDeleteEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PersonalTariffDeleteEvent.class );

    @XmlAttribute
    private int personalTariffId;

    protected PersonalTariffDeleteEvent()
    {
    }

    public PersonalTariffDeleteEvent( int userId, int contractId, int personalTariffId )
    {
        super( 0, contractId, userId );
        this.personalTariffId = personalTariffId;
    }

    public int getPersonalTariffId()
    {
        return personalTariffId;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; personalTariffId: " ).append( personalTariffId );
    }
}
