package ru.seltevo.bgbilling.kernel.contract.loader.server.bean;

/**
 * Утилита загрузки/обработки данных договоров, вызываемая из клиента "Загрузка" по имени класса.
 */
public interface LoaderUtil
{
	/**
	 * Выполнить обработку.
	 *
	 * @param inputText входные данные (текст, строки)
	 * @param additional настройки утилиты (обычно JSON)
	 * @return текстовый отчёт или null
	 */
	public String execute( String inputText, String additional )
		throws Exception;
}
