package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Обработчик команд, приходящих на административный порт приложения.
 */
public interface CommandListener
{
	/**
	 * Описание поддерживаемых команд (по строке на команду).
	 */
	public String getCommandsHelp();

	/**
	 * Выполнение команды; пустой результат или null - команда не поддерживается.
	 */
	public String executeCommand( String cmd, String param );
}
