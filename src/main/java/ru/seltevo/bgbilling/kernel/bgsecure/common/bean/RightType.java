package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

/**
 * Происхождение группы прав или правила: системное (из описаний действий actions/*.xml) или
 * созданное пользователем. Хранится в колонке type байтовым кодом.
 */
public enum RightType
{
	SYSTEM( (byte)0, "Системное" ),
	CUSTOM( (byte)1, "Пользовательское" );

	private final byte code;
	private final String title;

	private RightType( byte code, String title )
	{
		this.code = code;
		this.title = title;
	}

	public byte getCode()
	{
		return code;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Тип по коду; неизвестный код - SYSTEM.
	 */
	public static RightType getRightTypeByCode( byte code )
	{
		for( RightType type : values() )
		{
			if( type.code == code )
			{
				return type;
			}
		}
		return SYSTEM;
	}
}
