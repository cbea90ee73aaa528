package ru.seltevo.bgbilling.modules.call.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Логин модуля добавлен или изменён.
 */
@XmlRootElement
public class LoginUpdateEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LoginUpdateEvent.class );

	private Login login;

	protected LoginUpdateEvent()
	{
	}

	public LoginUpdateEvent( int userId, int moduleId, Login login )
	{
		super( moduleId, login != null ? login.getContractId() : -1, userId );
		this.login = login;
	}

	public Login getLogin()
	{
		return login;
	}
}
