package ru.seltevo.bgbilling.kernel.customer.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение параметра контрагента: путь параметра в данных контрагента и новое значение.
 */
@XmlRootElement
public class CustomerChangedEvent
	extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( CustomerChangedEvent.class );

	@XmlAttribute
	private int customerId;

	@XmlAttribute
	private String paramPath;

	private String value;

	protected CustomerChangedEvent()
	{
	}

	public CustomerChangedEvent( int customerId, int userId, String paramPath, String value )
	{
		super( 0, CONTRACT_GLOBAL, userId );
		this.customerId = customerId;
		this.paramPath = paramPath;
		this.value = value;
	}

	public int getCustomerId()
	{
		return customerId;
	}

	public String getParamPath()
	{
		return paramPath;
	}

	public String getValue()
	{
		return value;
	}
}
