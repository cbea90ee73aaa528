package ru.seltevo.bgbilling.kernel.contract.basic.server.bean;

import java.io.Serializable;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMethod;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMode;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Модуль приёма платежей, его способы оплаты и способ проведения платежа - для страницы оплаты личного кабинета.
 */
public class ModulePaymentMethods implements Serializable
{
	private BGModule bgModule;

	private List<PaymentMethod> paymentMethods;

	private PaymentMode paymentMode;

	public BGModule getBgModule()
	{
		return bgModule;
	}

	public void setBgModule( BGModule bgModule )
	{
		this.bgModule = bgModule;
	}

	public List<PaymentMethod> getPaymentMethods()
	{
		return paymentMethods;
	}

	public void setPaymentMethods( List<PaymentMethod> paymentMethods )
	{
		this.paymentMethods = paymentMethods;
	}

	public PaymentMode getPaymentMode()
	{
		return paymentMode;
	}

	public void setPaymentMode( PaymentMode paymentMode )
	{
		this.paymentMode = paymentMode;
	}
}
