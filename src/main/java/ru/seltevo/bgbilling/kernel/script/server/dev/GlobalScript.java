package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Глобальный скрипт (класс динамического кода): выполняется вручную, по таймеру или командой
 * сервера.
 */
public interface GlobalScript
{
	public void execute( Setup setup, ConnectionSet connectionSet )
		throws Exception;
}
