package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Удаление платежа.
 */
@XmlRootElement
public class PaymentDeletedEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PaymentDeletedEvent.class );

	@XmlElement
	private Payment payment;

	protected PaymentDeletedEvent()
	{
	}

	public PaymentDeletedEvent( int userId, Payment payment )
	{
		super( 0, payment.getContractId(), userId );
		this.payment = payment;
	}

	public Payment getPayment()
	{
		return payment;
	}
}
