package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение домена договора.
 */
@XmlRootElement
public class ContractDomainModifiedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractDomainModifiedEvent.class );

	@XmlAttribute
	private int oldDomainId;

	@XmlAttribute
	private int domainId;

	protected ContractDomainModifiedEvent()
	{
	}

	public ContractDomainModifiedEvent( int contractId, int oldDomainId, int domainId, int userId )
	{
		super( 0, contractId, userId );
		this.oldDomainId = oldDomainId;
		this.domainId = domainId;
	}

	public int getOldDomainId()
	{
		return oldDomainId;
	}

	public int getDomainId()
	{
		return domainId;
	}
}
