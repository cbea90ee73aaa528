package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

/**
 * Способ проведения онлайн-платежа модулем.
 */
public enum PaymentMode
{
	/** Переход на страницу платёжной системы. */
	REDIRECT,
	/** Форма платёжной системы внутри страницы личного кабинета. */
	FRAME
}
