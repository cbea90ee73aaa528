package ru.seltevo.bgbilling.kernel.update.server.bean;

import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;

/**
 * Единица обновления данных компонента: постоянный UUID, название и выполнение (возвращает
 * текст ошибки или пустую строку при успехе).
 */
public interface UpdaterUnit
{
	public String doUpdate();

	public String getUuid();

	public String getTitle();

	/**
	 * Строка списка обновлений для этой единицы.
	 */
	public default UpdaterUnitItem toUpdaterUnitItem()
	{
		UpdaterUnitItem item = new UpdaterUnitItem();
		item.setUuid( getUuid() );
		item.setTitle( getTitle() );
		item.setClassName( getClass().getName() );
		return item;
	}
}
