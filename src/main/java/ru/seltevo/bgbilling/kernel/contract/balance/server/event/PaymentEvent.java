package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Добавление или изменение (платежа).
 */
@XmlRootElement
public class PaymentEvent
	extends QueueEvent
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( PaymentEvent.class );

	@XmlElement
	private Payment payment;

	/**
	 * true - изменение существующего, false - новый.
	 */
	private boolean editMode;

	protected PaymentEvent()
	{
	}

	public PaymentEvent( int userId, Payment payment )
	{
		this( userId, payment, false );
	}

	public PaymentEvent( int userId, Payment payment, boolean editMode )
	{
		super( 0, payment.getContractId(), userId );
		this.payment = payment;
		this.editMode = editMode;
	}

	public Payment getPayment()
	{
		return payment;
	}

	public boolean isEditMode()
	{
		return editMode;
	}
}
