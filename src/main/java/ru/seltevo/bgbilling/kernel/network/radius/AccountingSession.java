package ru.seltevo.bgbilling.kernel.network.radius;

/**
 * Сессия аккаунтинга (соединение пользователя на NAS).
 */
public interface AccountingSession
{
	/**
	 * Имя пользователя (User-Name) сессии.
	 */
	public String getUserName();
}
