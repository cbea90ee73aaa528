/*
 * Base for services that know the current user and module and reach the database through a shared
 * connection set. The connection set, setup and module setup are package-private and never
 * assigned in this class, so they stay null until code in the same package sets them. Module setup
 * and user preferences are loaded on first use and cached. resetModuleSetup clears the module
 * cache so the next call reloads it.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Сервис, содержащий информацию о текущем пользователе и модуле.
 */
public abstract class AbstractService
    extends BGLogger
{
    protected ServerContext context;

    /**
     * Текущий модуль, если есть.
     */
    protected int moduleId;

    /**
     * Текущий пользователь.
     */
    protected int userId;

    ConnectionSet connectionSet;

    Setup setup;

    ModuleSetup moduleSetup;

    private Preferences userConfig = null;

    protected Setup getSetup(){
        return setup;
    }

    protected ModuleSetup getModuleSetup(){
        // Loading happens only for a positive moduleId. With moduleId 0 and nothing cached, the
        // result is null.
        if (moduleSetup == null && moduleId > 0)
            moduleSetup = getSetup().getModuleSetup( moduleId );
        return moduleSetup;
    }

    protected void resetModuleSetup(){
        moduleSetup = null;
    }

    protected Preferences getUserConfig(){
        // The user's config text is split on "\r\n" and parsed once. Nothing clears the cache, so
        // later changes to that user's config are not seen here.
        if (userConfig == null){
            User user = UserMap.getUser( userId );
            String user_config = user.getConfig();
            userConfig = new Preferences( user_config, "\r\n" );
        }
        return userConfig;
    }

    /**
     * Возвращяет соединение к БД.
     *
     * @return the connection
     */
    protected Connection getConnection(){
        // Each connection getter delegates to the connection set and fails if the set was never
        // assigned.
        return connectionSet.getConnection();
    }

    protected Connection getSlaveConnection(){
        return connectionSet.getSlaveConnection();
    }

    protected Connection getTrashConnection(String tableName, int defaultType){
        return connectionSet.getTrashConnection( tableName, defaultType );
    }

    protected ConnectionSet getConnectionSet(){
        return connectionSet;
    }

}
