package ru.seltevo.bgbilling.server.installer;

import java.io.File;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Действие при установке компонента (элемент call описания module.properties/module.xml:
 * класс из пакета установщика и его параметр).
 */
public interface InstallationCall
{
	/**
	 * @param setup настройки сервера
	 * @param zip файл устанавливаемого пакета
	 * @param param параметр действия из описания
	 */
	public void call( Setup setup, File zip, String param )
		throws Exception;
}
