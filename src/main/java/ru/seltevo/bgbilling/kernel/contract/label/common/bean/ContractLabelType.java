package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

/**
 * Тип узла дерева меток и групп договоров (код хранится в колонке type).
 */
public enum ContractLabelType
{
	/** Папка групп. */
	GROUP( 0 ),
	/** Группа договоров. */
	GROUP_ITEM( 1 ),
	/** Папка меток. */
	LABEL( 2 ),
	/** Метка. */
	LABEL_ITEM( 3 );

	private final int code;

	private ContractLabelType( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Тип по коду; неизвестный код - LABEL_ITEM.
	 */
	public static ContractLabelType getType( int code )
	{
		for( ContractLabelType type : values() )
		{
			if( type.code == code )
			{
				return type;
			}
		}
		return LABEL_ITEM;
	}
}
