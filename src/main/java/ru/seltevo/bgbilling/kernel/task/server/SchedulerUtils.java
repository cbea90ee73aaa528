/*
 * Checks that the module or plugin owning a scheduler task is still installed. When the caller
 * passes id -1, the owner is worked out from the task cache (kernel tasks first, then plugin
 * tasks), then from a mid= line in the task parameters. The resulting id is then looked up in the
 * plugin manager or in the module cache.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.common.Utils;

public class SchedulerUtils 
{
    /**
     * проверяет, что модуль или плагин задачи существует;
     * при id == -1 принадлежность определяется по классу задачи либо по параметру mid
     */
    public static final boolean checkExistModule(boolean isPlugin, int id, String className, String taskParams) throws Exception{
        boolean result = true;
        
        if(id == -1){
            
            // Kernel tasks get the owner "0" and id stays -1, so the final module check is skipped
            // and the result is true.
            String mid = TaskCache.getInstance().isKernelTask(className) ? "0" : null;
            
            if(Utils.isBlankString(mid)){
                
                mid = TaskCache.getInstance().getPluginUid(className);
                isPlugin = Utils.notBlankString(mid);
                
                if(isPlugin){
                    // Plugin keys in the cache are "p" plus the uid, so the key "p12" gives id 12.
                    id = Utils.parseInt(mid.substring(1));
                }
            }
            
            if(Utils.isBlankString(mid)){
                
                // Reached only for tasks found in neither cache. A line "mid=5" gives id 5;
                // without such a line id stays -1.
                String[] params = taskParams.split("\n");
                for(String param : params){
                    if(param.startsWith("mid=")){
                        id = Utils.parseInt(param.split("=", -1)[1], -1);
                        break;
                    }
                }
            }
        }
        
        if(isPlugin){
            
            if(BGPluginManagerServer.getManager().getPluginByUID(id) == null){
                result = false;
            }
        } else {
            
            // Ids of zero or below are not checked, so kernel tasks and unresolved tasks pass.
            if(id > 0 && ModuleCache.getInstance().getModule(id) == null){
                result = false;
            }
        }

        return result;
    }

    
}
