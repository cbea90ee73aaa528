package ru.seltevo.bgbilling.modules.call.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Перед удалением логина модуля; обработчик может запретить удаление исключением.
 */
@XmlRootElement
public class BeforeLoginDeleteEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( BeforeLoginDeleteEvent.class );

	private Login login;

	protected BeforeLoginDeleteEvent()
	{
	}

	public BeforeLoginDeleteEvent( int userId, int moduleId, Login login )
	{
		super( moduleId, login != null ? login.getContractId() : -1, userId );
		this.login = login;
	}

	public Login getLogin()
	{
		return login;
	}
}
