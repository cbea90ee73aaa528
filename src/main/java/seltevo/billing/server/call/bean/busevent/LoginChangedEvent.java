package seltevo.billing.server.call.bean.busevent;

import java.util.Date;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменены период или статус логина модуля.
 */
@XmlRootElement
public class LoginChangedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LoginChangedEvent.class );

	private int loginId;
	private Date date1;
	private Date date2;
	private boolean status;

	protected LoginChangedEvent()
	{
	}

	public LoginChangedEvent( int moduleId, int loginId, Date date1, Date date2, boolean status )
	{
		super( moduleId, -1, 0 );
		this.loginId = loginId;
		this.date1 = date1;
		this.date2 = date2;
		this.status = status;
	}

	public int getLoginId()
	{
		return loginId;
	}

	public Date getDate1()
	{
		return date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public boolean getStatus()
	{
		return status;
	}
}
