package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;

import ru.seltevo.common.Preferences;

/**
 * Конфигурация модуля: активная запись module_config модуля (строки key=value).
 */
public class ModuleSetup
    extends Preferences
{
    private final int moduleId;

    public ModuleSetup( Connection con, int moduleId )
    {
        super();
        this.moduleId = moduleId;
        loadModuleSetup( con, moduleId, data );
    }

    public int getModuleId()
    {
        return moduleId;
    }
}
