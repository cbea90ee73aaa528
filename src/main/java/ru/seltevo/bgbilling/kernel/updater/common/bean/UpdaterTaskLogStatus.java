package ru.seltevo.bgbilling.kernel.updater.common.bean;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Состояние задачи обновления и её запуска; хранится именем константы.
 */
public enum UpdaterTaskLogStatus
	implements GuiTitlable
{
	NEW( "Не выполнялась" ),
	RUNNING( "Выполняется" ),
	SUCCESS( "Выполнена" ),
	ERROR( "Ошибка" );

	private final String title;

	private UpdaterTaskLogStatus( String title )
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public String getGuiTitle()
	{
		return title;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
