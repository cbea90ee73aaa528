package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.List;
import java.util.Map;

/**
 * Действия одного файла описаний actions/&lt;модуль&gt;.xml.
 */
public class ModuleInfo
{
    /** Все действия по коду. */
    final Map<String, ModuleAction> moduleActionMap;
    /** Действия HTTP запросов в порядке описания. */
    final List<HttpAction> webActionList;
    /** Действия вызова сервисов по имени сервиса. */
    final Map<String, List<ServiceAction>> serviceActionMap;

    public ModuleInfo( Map<String, ModuleAction> moduleActionMap, List<HttpAction> webActionList,
                       Map<String, List<ServiceAction>> serviceActionMap )
    {
        this.moduleActionMap = moduleActionMap;
        this.webActionList = webActionList;
        this.serviceActionMap = serviceActionMap;
    }
}
