package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;

/**
 * Поиск пользователя личного кабинета (договора) по логину для модуля.
 */
public interface ModuleAuth
{
	/**
	 * @param login логин
	 * @param moduleId код модуля (0 - ядро)
	 * @param authMode режим авторизации
	 * @param con соединение с БД
	 * @return пользователь или null, если не найден
	 */
	public ModuleUser findModuleUserByLogin( String login, int moduleId, int authMode, Connection con );
}
