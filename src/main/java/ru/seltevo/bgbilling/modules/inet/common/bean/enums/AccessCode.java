package ru.seltevo.bgbilling.modules.inet.common.bean.enums;

/**
 * Код результата авторизации (передаётся в Reply-Message ответа Access-Reject).
 */
public enum AccessCode
{
	/** Доступ разрешён. */
	OK( 0 ),
	/** Неверный PIN-код карты. */
	INVALID_PIN_CARD( 1 ),
	/** Неверный пароль. */
	INVALID_PIN( 2 ),
	/** Недостаточно средств. */
	BALANCE_INSUFFICIENT( 4 ),
	/** Срок действия карты истёк. */
	CARD_EXPIRED( 8 ),
	/** Логин или карта не найдены. */
	INVALID_ACCOUNT( 14 ),
	/** Доступ логина приостановлен. */
	AUTH_DENY( 26 ),
	/** Договор (сервис) закрыт. */
	SERVICE_CLOSED( 33 ),
	/** Прочие ошибки. */
	UNKNOWN( -1 );

	private final int code;

	private AccessCode( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public static AccessCode getAccessCode( int code )
	{
		for( AccessCode value : values() )
		{
			if( value.code == code )
			{
				return value;
			}
		}
		return UNKNOWN;
	}
}
