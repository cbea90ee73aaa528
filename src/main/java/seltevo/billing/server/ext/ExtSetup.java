package seltevo.billing.server.ext;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Конфигурация отдельного сервера расширения (файл настроек и пул соединений с БД).
 */
public class ExtSetup
	extends Setup
{
	public ExtSetup( String dirName, String confName )
	{
		super( dirName, confName );
	}
}
