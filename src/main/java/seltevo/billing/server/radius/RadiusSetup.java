package seltevo.billing.server.radius;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;

/**
 * Конфигурация отдельного RADIUS сервера (radius.properties и настройки БД).
 */
public class RadiusSetup
	extends Setup
{
	public RadiusSetup( String dirName, String confName )
	{
		super( dirName, confName );
	}

	/**
	 * Код модуля, запросы которого обслуживает сервер (параметр moduleId, либо mid).
	 */
	public int getModuleId()
	{
		int result = SetupParam.getModuleId( this );
		return result > 0 ? result : getInt( "mid", 0 );
	}
}
