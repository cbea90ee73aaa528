/*
 * Caches every mail_config row in a static map keyed by componentId, moduleId and key joined with
 * "_". The map is loaded lazily through MailConfigDao, and resetCache drops it so that the next
 * lookup reloads from the database.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

public class MailConfigCache extends BGLogger {

    private static Map<String, MailConfig> mailConfigCacheMap = null;

    public MailConfig getMailConfig(String componentId, int moduleId, String key) {
        // For componentId "kernel", moduleId 0 and key "k", the lookup key is "kernel_0_k"; rows
        // are stored under keys of the same format.
        return getMailConfigCacheMap().get(componentId+"_"+moduleId+"_"+key);
    }

    public void resetCache() {
        mailConfigCacheMap = null;
    }

    private Map<String, MailConfig> getMailConfigCacheMap() {
        if(mailConfigCacheMap == null) {
            Map<String, MailConfig> map  = new HashMap<>();

            try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
                new MailConfigDao(con).list()
                        .forEach(mailConfig -> map.put(mailConfig.getComponentId()+"_"+mailConfig.getModuleId()+"_"+mailConfig.getKey(), mailConfig));
            } catch (Exception ex) {
                // On a database error the map keeps whatever rows were added before the failure
                // and is still cached until resetCache is called.
                logError(ex);
            }

            mailConfigCacheMap = map;
        }
        return mailConfigCacheMap;
    }
}
