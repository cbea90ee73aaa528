package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Смена пароля договора.
 */
@XmlRootElement
public class ContractPasswordChangedEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractPasswordChangedEvent.class );

	private String password;

	protected ContractPasswordChangedEvent()
	{
	}

	public ContractPasswordChangedEvent( int userId, int contractId, String password )
	{
		super( 0, contractId, userId );
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}
}
