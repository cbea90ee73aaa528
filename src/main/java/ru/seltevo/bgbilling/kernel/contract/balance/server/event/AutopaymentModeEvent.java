package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменение режима автоплатежа договора.
 */
@XmlRootElement
public class AutopaymentModeEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( AutopaymentModeEvent.class );

	@XmlAttribute
	private AutopaymentMode autopaymentMode;

	protected AutopaymentModeEvent()
	{
	}

	public AutopaymentModeEvent( int contractId, int moduleId, AutopaymentMode autopaymentMode )
	{
		super( moduleId, contractId, 0 );
		this.autopaymentMode = autopaymentMode;
	}

	public AutopaymentMode getAutopaymentMode()
	{
		return autopaymentMode;
	}

	public void setAutopaymentMode( AutopaymentMode autopaymentMode )
	{
		this.autopaymentMode = autopaymentMode;
	}
}
