package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Тип параметра договора (pt): код, название и таблица значений.
 */
public enum ContractParameterPrefType
{
	TYPE_UNKNOWN( 0, "Неизвестный" ),
	TYPE_TEXT( 1, "Текст" ),
	TYPE_ADDRESS( 2, "Адрес" ),
	TYPE_EMAIL( 3, "E-mail" ),
	TYPE_SERVICING_PERSON( 4, "Обслуживание договора" ),
	TYPE_FLAG( 5, "Флаг" ),
	TYPE_DATE( 6, "Дата" ),
	TYPE_LIST( 7, "Список" ),
	TYPE_CONTRACT_REF( 8, "Договор" ),
	TYPE_PHONE( 9, "Телефон" ),
	TYPE_SEPARATOR( 10, "Разделитель" ),
	TYPE_MULTILIST( 11, "Мультисписок" );

	private final int id;
	private final String title;

	private ContractParameterPrefType( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Таблица значений параметров этого типа: contract_parameter_type_N, для телефона -
	 * contract_parameter_type_phone, для мультисписка - contract_parameter_type_multilist.
	 */
	public String getTableName()
	{
		switch( this )
		{
			case TYPE_PHONE:
				return "contract_parameter_type_phone";
			case TYPE_MULTILIST:
				return "contract_parameter_type_multilist";
			default:
				return "contract_parameter_type_" + id;
		}
	}

	/**
	 * Тип по коду; неизвестный код - TYPE_UNKNOWN.
	 */
	public static ContractParameterPrefType getType( int id )
	{
		for( ContractParameterPrefType type : values() )
		{
			if( type.id == id )
			{
				return type;
			}
		}
		return TYPE_UNKNOWN;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
