package seltevo.billing.server.call.bean.busevent;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Логин модуля удалён.
 */
@XmlRootElement
public class LoginDeleteEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LoginDeleteEvent.class );

	private int loginId;

	protected LoginDeleteEvent()
	{
	}

	public LoginDeleteEvent( int moduleId, int loginId )
	{
		super( moduleId, -1, 0 );
		this.loginId = loginId;
	}

	public int getLoginId()
	{
		return loginId;
	}
}
