package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.io.InputStream;

/**
 * Предварительная обработка файла реестра перед разбором шаблоном
 * (класс задаётся параметром шаблона handler_class).
 */
public interface RegisterHandler
{
	/**
	 * @return данные для разбора шаблоном (null - файл не принят)
	 */
	public byte[] preload( InputStream inputStream )
		throws Exception;
}
