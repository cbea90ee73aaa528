package ru.seltevo.bgbilling.kernel.contract.basic.server.bean;

/**
 * Константы модуля "contract" для страниц оплаты личного кабинета: ключи конфигурации и значения
 * по умолчанию (читаются по имени поля с префиксом CONTRACT).
 */
public class Constants
{
	/** Ключ минимальной суммы платежа. */
	public static final String KEY_CONTRACT_SUM_MIN = "contract.payment.sum.min";

	/** Ключ максимальной суммы платежа. */
	public static final String KEY_CONTRACT_SUM_MAX = "contract.payment.sum.max";

	/** Минимальная сумма платежа по умолчанию. */
	public static final Integer CONTRACT_SUM_MIN = 10;

	/** Максимальная сумма платежа по умолчанию. */
	public static final Integer CONTRACT_SUM_MAX = 15000;

	/** Ключ: запрашивать адрес (e-mail или телефон) для отправки чека. */
	public static final String KEY_CONTRACT_FISCALIZATION_CUSTOMER_ADDRESS_ENABLE = "contract.fiscalization.customerAddress.enable";

	/** Ключ: подпись поля адреса для отправки чека. */
	public static final String KEY_CONTRACT_FISCALIZATION_CUSTOMER_ADDRESS_TITLE = "contract.fiscalization.customerAddress.title";

	/** Ключ: адрес для отправки чека обязателен. */
	public static final String KEY_CONTRACT_FISCALIZATION_CUSTOMER_ADDRESS_REQUIRED = "contract.fiscalization.customerAddress.required";
}
