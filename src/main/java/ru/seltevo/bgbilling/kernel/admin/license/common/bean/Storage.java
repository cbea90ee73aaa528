package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

/**
 * Где хранится лицензия.
 */
public enum Storage
{
	/** Загружена в базу данных. */
	DATABASE( "База данных" ),
	/** Доступна на сервере лицензий. */
	SERVER( "Сервер" ),
	/** Текущий файл лицензии. */
	FILE( "Файл" );

	private final String title;

	private Storage( String title )
	{
		this.title = title;
	}

	public String getTitile()
	{
		return title;
	}
}
