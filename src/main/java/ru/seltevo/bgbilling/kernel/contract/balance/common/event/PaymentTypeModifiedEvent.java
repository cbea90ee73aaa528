package ru.seltevo.bgbilling.kernel.contract.balance.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

/**
 * Изменение справочника типов платежей.
 */
@XmlRootElement
public class PaymentTypeModifiedEvent
	extends DirectoryItemModifiedEvent<PaymentType>
{
	protected PaymentTypeModifiedEvent()
	{
		super();
	}

	public PaymentTypeModifiedEvent( int moduleId, int userId, PaymentType oldValue, PaymentType newValue )
	{
		super( moduleId, userId, oldValue, newValue );
	}
}
