package ru.seltevo.bgbilling.kernel.task.common.bean.enums;

/**
 * Тип отложенного задания (хранится в БД по имени константы).
 */
public enum BGFutureTaskType
{
	/**
	 * Отложенная смена статуса договора.
	 */
	CONTRACT_STATUS( "смена статуса договора" );

	private final String title;

	private BGFutureTaskType( String title )
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}
}
