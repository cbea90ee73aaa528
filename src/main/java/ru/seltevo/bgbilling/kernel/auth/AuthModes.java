/*
 * Resolves a login to a ModuleUser by trying authentication modes configured per module id.
 * loadConfig parses the "web.auth.modes" setting into a map from module id to a list of modes. It
 * reloads only when the setup's init date is newer than the date the caller passes in, and returns
 * the date the caller should keep for the next call. findModuleUserUserByLogin walks that map in
 * order and hands each attempt to the ModuleAuth configured for module 0 or to the module's own
 * ModuleAuth.
 */
package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class AuthModes {
    
    private static Logger logger = LoggerFactory.getLogger( AuthModes.class); 
    
	public static long loadConfig( Setup setup, long setupInitDate, Map<Integer, List<Integer>> authModes) {

        // Passing 0 as setupInitDate forces a load; an unchanged setup returns the given date as
        // is and leaves the map alone.
        if (setupInitDate < setup.getInitDate().getTime()) {
            Map<Integer, List<Integer>> newAuthModes = new HashMap<>();

            String modes = setup.get( "web.auth.modes", null);
            if (modes != null) {
                // Example: "0:1; 0:2; 5:1" gives {0=[1, 2], 5=[1]}. A part that does not split
                // into two fields is skipped, and a repeated module id appends its modes in order,
                // duplicates included.
                String[] parts = modes.split(";");
                for (int i = 0; i < parts.length; i++) {
                    String[] mid_mode = parts[i].split(":");
                    if (mid_mode.length == 2) {
                        // Fields that are not numbers get 0 as Utils.parseInt's fallback, so a bad
                        // mode becomes 0, which ends the search for that module.
                        int mid = Utils.parseInt(mid_mode[0].trim(), 0);
                        int mode = Utils.parseInt(mid_mode[1].trim(), 0);
                        if (!newAuthModes.containsKey(mid)) {
                            newAuthModes.put(mid, new ArrayList<Integer>());
                        }
                        newAuthModes.get(mid).add(mode);
                    }
                }
            }
            
            // The caller's map is refilled in place, not replaced, so every holder of that
            // reference sees the new modes; a null map skips this step.
            if (authModes != null) {
            	authModes.clear();
            	authModes.putAll( newAuthModes);
            }
            
            if ( logger.isDebugEnabled()) {
                logger.debug("Web auth modes:");
                for (Map.Entry<Integer, List<Integer>> me : newAuthModes.entrySet()) {
                    logger.debug("\t" + me.getKey() + " => " + me.getValue());
                }
            }
            setupInitDate = setup.getInitDate().getTime();
        }
        
        return setupInitDate;        
	}
	
    public static ModuleUser findModuleUserUserByLogin( String login, String authModuleId, Map<Integer, List<Integer>> authModes ) {
        ModuleUser moduleUser = null;

        // authModuleId holds module ids; if the list comes back empty, only module 0 is tried.
        List<Integer> midAuthList = Utils.toIntegerList(authModuleId);
        if (midAuthList.size() == 0) {
            midAuthList.add(0);
        }

        modulesLoop:
        for (int moduleId : midAuthList) {
            List<Integer> authModeList = authModes.get(moduleId);

            if (authModeList == null) {
                continue modulesLoop;
            }

            // Modes are tried in configured order, and the first non-null user ends the whole
            // search. With {0=[1, 0, 2]}, mode 1 is tried, and if it finds nothing the 0 ends
            // module 0 without trying mode 2.
            for (int authMode : authModeList) {

                // режим 0 прекращает перебор режимов для этого модуля
                if (authMode == 0) {
                    continue modulesLoop;
                }

                try {
                    moduleUser = findModuleUserUserByLogin(login, moduleId, authMode);
                } catch (Exception ex) {
                    logger.error("error findModuleUserUserByLogin", ex);
                }

                if (moduleUser != null) {
                    break modulesLoop;
                }
            }
        }

        return moduleUser;
    }
    
    private static ModuleUser findModuleUserUserByLogin(String login, int moduleId, Integer authMode) {

        ModuleUser moduleUser = null;
        Setup setup = Setup.getSetup();

        Connection conSlave = setup.getDBSlaveConnectionFromPool();
        try {
            // Module 0 uses the class named by "web.auth.class", ModuleAuthImpl by default. It is
            // first built through its public no-argument constructor and, if that fails for any
            // reason, requested from DynamicClassManager.
            if (moduleId == 0) {
                String className = setup.get("web.auth.class", ModuleAuthImpl.class.getName());
                ModuleAuth moduleAuth = null;

                try {
                    moduleAuth = Class.forName(className).asSubclass(ModuleAuth.class).getConstructor().newInstance();
                } catch (Exception e) {
                }
                if (moduleAuth == null) {
                    moduleAuth = DynamicClassManager.getInstance().newInstance(ModuleAuth.class, className);
                }
                if (moduleAuth != null) {
                    moduleUser = moduleAuth.findModuleUserByLogin(login, moduleId, authMode, conSlave);
                } else {
                    logger.error("error load class web.auth.class={}", className);
                }
            } else if (moduleId > 0) {
                BGModule module = ModuleCache.getInstance().getModule(moduleId);
                if (module == null) {
                    throw new BGException("Not found module with id=" + moduleId);
                }
                
                ModuleAuth ma = ModuleCache.getInstance().getAuthModule( module.getName());
                if (ma == null) {
                    throw new BGException("Not found module auth for module " + moduleId);
                }

                moduleUser = ma.findModuleUserByLogin(login, moduleId, authMode, conSlave);
            }
        } catch (Exception ex) {
            logger.error("error find module user by login", ex);
        } finally {
            // A slave connection is taken for each attempt and always returned here, failure
            // included; all errors end in a logged null result.
            ServerUtils.closeConnection(conSlave);
        }
        return moduleUser;
    }

    
    /*
     * ************************************************************
     * Константы для отключения авторизации по паролю
     * ************************************************************
     */

    final private static String passwordless = Utils.randomAlphanumeric(64);
    /**
     * Returns the string fixed once at class initialization, so every call in the same JVM gets
     * the same value.
     */
    public static String passwordless() {
        return passwordless;
    }
    
}
