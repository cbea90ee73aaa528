package ru.seltevo.oss.kernel.entity.common.bean.enums;

import java.util.Optional;

/**
 * Тип атрибута сущности: код хранится в БД, заголовок показывается пользователю.
 */
public enum EntitySpecAttrType
{
	TEXT( 1, "Текст" ),
	INT( 2, "Число" ),
	BOOLEAN( 3, "Флаг" ),
	LIST( 4, "Список" ),
	DATE( 5, "Дата" ),
	ADDRESS( 8, "Адрес" ),
	HOUSE( 7, "Дом" ),
	CONTRACT( 6, "Договор" ),
	EMAIL( 9, "E-mail" ),
	PHONE( 10, "Телефон" ),
	MULTILIST( 11, "Мультисписок" ),
	SEPARATOR( 12, "Разделитель" ),
	SERVICING_PERSON( 13, "Обслуживающий персонал" );

	private final int code;
	private final String typeTitle;

	private EntitySpecAttrType( int code, String typeTitle )
	{
		this.code = code;
		this.typeTitle = typeTitle;
	}

	public int getCode()
	{
		return code;
	}

	public String getTypeTitle()
	{
		return typeTitle;
	}

	/**
	 * Тип по коду; неизвестный код даёт пустой Optional.
	 */
	public static Optional<EntitySpecAttrType> optEntitySpecAttrType( int code )
	{
		for( EntitySpecAttrType type : values() )
		{
			if( type.code == code )
			{
				return Optional.of( type );
			}
		}
		return Optional.empty();
	}

	@Override
	public String toString()
	{
		return typeTitle;
	}
}
