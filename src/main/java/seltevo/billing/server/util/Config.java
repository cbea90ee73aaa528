package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Базовый класс объекта, разобранного из конфигурации модуля. Создаётся и кешируется
 * {@link Setup#getConfig(int, Class)} конструктором (int moduleId, ParameterMap moduleSetup, Setup setup)
 * и сбрасывается при перезагрузке конфигурации модуля.
 */
public abstract class Config
{
	protected final int moduleId;

	protected Config( int moduleId, ParameterMap moduleSetup, Setup setup )
	{
		this.moduleId = moduleId;
	}

	public int getModuleId()
	{
		return moduleId;
	}
}
