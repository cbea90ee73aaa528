package ru.seltevo.bgbilling.modules.inet.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.modules.inet.common.bean.InetServ;

/**
 * Сервисы договоров модуля Inet.
 */
@WebService
public interface InetServService
{
	/**
	 * Сервис по коду, null - не найден.
	 */
	public InetServ inetServGet( @WebParam(name = "id") int id )
		throws Exception;

	/**
	 * Проверка привязок сервисов к IP-ресурсам.
	 *
	 * @return описание найденных ошибок, пустая строка - ошибок нет
	 */
	public String ipResourceLinkCheck()
		throws Exception;

	/**
	 * Обновление привязок сервисов к IP-ресурсам.
	 */
	public void ipResourceLinkSet()
		throws Exception;
}
