/*
 * Process-wide in-memory cache of installed modules and plugins, the active module lists, and the
 * services grouped by module, all read from the database. The constructor fills it eagerly and
 * subscribes to ModulesChangedEvent and ServicesChangedEvent so later changes rebuild it. Each
 * reload builds fresh collections in locals and then assigns them to volatile fields, so readers
 * see either the old set or the new one. Most getters are synchronized and return copies of
 * BGModule and Service beans. Failures during loading are logged, not thrown.
 */
package ru.seltevo.bgbilling.kernel.module.server;

import seltevo.billing.server.ApplicationModule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.auth.ModuleAuth;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.common.extension.DefaultClassExtension;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ModuleCache
    extends BGLogger
{
    /**
     * Created eagerly when the class is initialised, so the first database load runs then. If that
     * load fails it is only logged, and the fields it would have set stay null.
     */
    private static final ModuleCache instance = new ModuleCache();

    private volatile List<BGInstalledModule> installedModules; //модули + плагины + официальные + пользовательские
    private volatile Map<String, BGInstalledModule> installedModulesMap; // installedModules в виде мапы
    private volatile Map<String, ApplicationModule> applicationModulesMap; //созданные модули модулей+плагинов
    /**
     * Module name to its ModuleAuthImpl instance; it holds entries only for components of type
     * MODULE whose class could be instantiated.
     */
    private volatile Map<String, ModuleAuth> authModulesMap;
    private volatile Map<Integer, BGModule> moduleMap; //список активных модулей + плагинов в виде мапы
    private volatile List<BGModule> moduleListTitleSorted; //список активных модулей + плагинов отсортированных по имени
    private volatile List<BGModule> moduleListProcessOrderSorted; //список активных модулей + плагинов отсортированных по process_order

    private volatile List<Service> serviceList; //список всех сервисов
    /**
     * Module id to the services of that module, in the order the DAO returned them.
     */
    private volatile Map<Integer, List<Service>> moduleServicesMap;
    /**
     * Module id to a comma-joined string of that module's service ids.
     */
    private volatile Map<Integer, String> moduleServicesStringMap;
    private volatile List<Service> usedServiceList; //список используемых сервисов(в дочках)
    private volatile Map<Integer, List<Service>> moduleUsedServicesMap; //используемые(в дочках) сервисы сгруппированные по модулю
    private volatile Map<Integer, String> moduleUsedServicesStringMap; //строка содержащая используемые(в дочках) сервисы сгруппированные по модулю

    public static ModuleCache getInstance()
    {
        return instance;
    }

    private ModuleCache()
    {
        // Loads the initial state before any listener is registered, so events can only trigger a
        // rebuild of data that already exists.
        reloadModules();
        reloadServices();
        reloadUsedServices();

        try
        {
            // A module change rebuilds only the module side; service caches are left as they are.
            EventProcessor.getInstance().addListener(new EventListener<ModulesChangedEvent>()
            {
                public void notify(ModulesChangedEvent e, EventListenerContext ctx)
                    throws BGException
                {
                    reloadModules();
                }
            }, ModulesChangedEvent.class);

            EventProcessor.getInstance().addListener(new EventListener<ServicesChangedEvent>()
            {
                public void notify(ServicesChangedEvent e, EventListenerContext ctx)
                    throws BGException
                {
                    // A service change rebuilds both the full service set and the used service
                    // set.
                    reloadServices();
                    reloadUsedServices();
                }
            }, ServicesChangedEvent.class);
        }
        catch (BGException e)
        {
            // If registration fails, the data loaded above is kept but is never refreshed by
            // events.
            getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Collects the server extension element registered under point by each installed module or
     * plugin, in installed-list order. A null point gives an empty list, and a module with no
     * entry for the point is skipped.
     */
    public List<Element> extensionListForPoint(String point)
    {
        List<Element> list = new ArrayList<Element>();
        if (point != null)
        {
            for (BGInstalledModule installedModule : installedModules)
            {
                Element extension = installedModule.getServerExtensionMap().get(point);
                if (extension != null)
                {
                    list.add(extension);
                }
            }
        }
        return list;
    }

    public static void removeModuleInstalledFlag(Connection con)
    {
        ServerUtils.removeSetupValue(con, "20");
    }

    /**
     * Rebuilds every module structure from the given connection; the caller owns the connection.
     * It is synchronized so two reloads cannot interleave their field swaps.
     */
    public synchronized void reloadModules(Connection con)
    {
        try
        {
            ModuleManager mm = new ModuleManager(con);

            // получение модулей и плагинов
            List<BGInstalledModule> installedModules = mm.getInstalledModules(ComponentType.MODULE, ComponentType.PLUGIN);

            // The installed-module fields are swapped at the end of this block, before the module
            // lists are loaded. If a later step throws, the new installed maps are kept alongside
            // the old module lists.
            Map<String, BGInstalledModule> installedModulesMap = new HashMap<>();
            {
                // Keeps the previous instances so each ApplicationModule survives a reload under
                // the same name instead of being recreated.
                Map<String, ApplicationModule> oldApplicationModulesMap = applicationModulesMap;

                Map<String, ApplicationModule> applicationModulesMap = new HashMap<>();
                Map<String, ModuleAuth> authModulesMap = new HashMap<>();

                //инициализация модулей + плагинов
                for (BGInstalledModule iModule : installedModules)
                {
                    installedModulesMap.put(iModule.getName(), iModule);

                    // Plugins get only an entry in installedModulesMap; Module and ModuleAuthImpl
                    // classes are looked up only for MODULE components.
                    if (iModule.getType() == ComponentType.MODULE)
                    {
                        //создание класса модуля (или повторное использование уже созданного)
                        {
                            String moduleClass = iModule.getPackageServer() + ".Module";
                            // If two installed entries share a name, the first one's Module
                            // instance wins.
                            if (!applicationModulesMap.containsKey(iModule.getName()))
                            {
                                ApplicationModule module = oldApplicationModulesMap != null ? oldApplicationModulesMap.get(iModule.getName()) : null;
                                if (module == null)
                                {
                                    // Falls back to a new instance of <packageServer>.Module; when
                                    // Utils.newInstance yields null, the module simply has no
                                    // ApplicationModule entry.
                                    module = Utils.newInstance(moduleClass, ApplicationModule.class);
                                }
                                if (module != null)
                                    applicationModulesMap.put(iModule.getName(), module);
                            }
                        }
                        //инициализация системы авторизации
                        {
                            String authClass = iModule.getPackageServer() + ".ModuleAuthImpl";
                            // Unlike ApplicationModule, the auth object is created fresh on every
                            // reload, and a later entry with the same name replaces an earlier
                            // one.
                            ModuleAuth moduleAuth = Utils.newInstance(authClass, ModuleAuth.class);
                            if (moduleAuth != null)
                                authModulesMap.put(iModule.getName(), moduleAuth);
                        }
                    }
                }

                this.installedModules = installedModules;
                this.installedModulesMap = installedModulesMap;
                this.applicationModulesMap = applicationModulesMap;
                this.authModulesMap = authModulesMap;
            }

            Map<Integer, BGModule> moduleMap = mm.getModulesMap();
            List<BGModule> moduleListProcessOrderSorted = mm.getModules();
            List<BGModule> moduleListTitleSorted = mm.getModules(null);

            // Links each BGModule to its installed counterpart by name. This needs the
            // installedModulesMap assigned above; a module with no installed entry gets null.
            setInstalledModules(moduleMap.values());
            setInstalledModules(moduleListProcessOrderSorted);
            setInstalledModules(moduleListTitleSorted);

            this.moduleMap = moduleMap;
            this.moduleListProcessOrderSorted = moduleListProcessOrderSorted;
            // Only the title-sorted list is wrapped as unmodifiable; readers receive copies in any
            // case.
            this.moduleListTitleSorted = Collections.unmodifiableList(moduleListTitleSorted);
        }
        catch (Exception ex)
        {
            getLogger().error("error reload modules", ex);
        }
    }

    /**
     * Takes a pooled connection with try-with-resources so it is returned after the reload.
     * Calling the synchronized overload is fine because the lock is re-entrant.
     */
    private synchronized void reloadModules()
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            reloadModules(con);
        }
        catch (Exception ex)
        {
            getLogger().error("error reload modules", ex);
        }
    }

    /**
     * Rebuilds the used-service caches from ServiceDao.listUsing. The DAO is closed by
     * try-with-resources before the finally block closes the connection.
     */
    private synchronized void reloadUsedServices()
    {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try (ServiceDao serviceDao = new ServiceDao(con))
        {
            Map<Integer, List<Service>> serviceMap = new HashMap<>();
            Map<Integer, String> moduleSids = new HashMap<>();

            List<Service> serviceList = serviceDao.listUsing();

            getServiceData(serviceList, serviceMap, moduleSids);

            //обновление данных
            this.usedServiceList = serviceList;
            this.moduleUsedServicesMap = serviceMap;
            this.moduleUsedServicesStringMap = moduleSids;
        }
        catch (Exception e)
        {
            getLogger().error("error reload used services", e);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Same steps as reloadUsedServices, but loads every service via ServiceDao.list into the full
     * service caches.
     */
    public synchronized void reloadServices()
    {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try (ServiceDao serviceDao = new ServiceDao(con))
        {
            Map<Integer, List<Service>> serviceMap = new HashMap<>();
            Map<Integer, String> moduleSids = new HashMap<>();
            
            List<Service> serviceList = serviceDao.list();

            getServiceData(serviceList, serviceMap, moduleSids);

            this.serviceList = serviceList;
            this.moduleServicesMap = serviceMap;
            this.moduleServicesStringMap = moduleSids;
        }
        catch (Exception ex)
        {
            logError(ex);
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Groups services by module id into serviceMap, then writes each module's ids into moduleSids
     * as one comma-joined string. For example, module 2 with services 5 and 7 maps to a list of
     * both and a string holding 5 and 7 joined by a comma. A module with no services gets no entry
     * at all.
     */
    private void getServiceData(List<Service> serviceList, Map<Integer, List<Service>> serviceMap, Map<Integer, String> moduleSids)
    {
        for (Service service : serviceList)
        {
            List<Service> moduleServices = serviceMap.get(service.getModuleId());
            if (moduleServices == null)
            {
                moduleServices = new ArrayList<>();
                serviceMap.put(service.getModuleId(), moduleServices);
            }
            moduleServices.add(service);
        }

        for (Map.Entry<Integer, List<Service>> me : serviceMap.entrySet())
        {
            String ids = Utils.toString(Utils.getIdSet(me.getValue()), ",");
            // A blank joined string is replaced by "-1", the same value the string getters return
            // for unknown modules.
            if (Utils.isBlankString(ids))
                ids = "-1";

            moduleSids.put(me.getKey(), ids);
        }
    }

    /**
     * Changes the shared BGModule objects in place; callers see them only through copies.
     */
    private synchronized void setInstalledModules(Collection<BGModule> modules)
    {
        for (BGModule module : modules)
        {
            module.setInstalledModule(installedModulesMap.get(module.getName()));
        }
    }

    public synchronized List<BGModule> getModulesList()
    {
        return getModulesList(null);
    }

    /**
     * A null name returns copies of all modules in title order as an unmodifiable list. Otherwise
     * it returns copies whose name equals name exactly, case-sensitive, in a mutable list.
     */
    public synchronized List<BGModule> getModulesList(String name)
    {
        if (name == null)
            return moduleListTitleSorted.stream().map(BGModule::copy).toList();

        List<BGModule> result = new ArrayList<BGModule>();

        for (BGModule module : moduleListTitleSorted)
        {
            if (module.getName().equals(name))
                result.add(module.copy());
        }
        return result;
    }

    /**
     * Filters the title-sorted copies by id, keeping title order.
     */
    public synchronized List<BGModule> getModulesListWithIds(Set<Integer> ids)
    {
        List<BGModule> result = new ArrayList<BGModule>();

        for (BGModule module : getModulesList())
        {
            if (ids.contains(module.getId()))
                result.add(module.copy());
        }
        return result;
    }

    public synchronized List<BGModule> getModulesListProcessSorted()
    {
        return moduleListProcessOrderSorted.stream().map(BGModule::copy).toList();
    }

    /**
     * Same id filter as getModulesListWithIds, but the result keeps process order.
     */
    public synchronized List<BGModule> getModulesListProcessSorted(Set<Integer> ids)
    {
        List<BGModule> result = new ArrayList<>();

        for (BGModule module : getModulesListProcessSorted())
        {
            if (ids.contains(module.getId()))
                result.add(module.copy());
        }
        return result;
    }

    /**
     * Returns null for an unknown id; optModule wraps this lookup in an Optional.
     */
    public synchronized BGModule getModule(int id)
    {
        BGModule bgModule = moduleMap.get(id);
        return bgModule != null ? bgModule.copy() : null;
    }

    public Optional<BGModule> optModule(int id)
    {
        return Optional.ofNullable(getModule(id));
    }

    /**
     * Returns a new map of copies, so callers may change it freely without touching the cache.
     */
    public synchronized Map<Integer, BGModule> getModuleMap()
    {
        Map<Integer, BGModule> map = new HashMap<>();
        moduleMap.forEach((id, module) -> map.put(id, module.copy()));
        return map;
    }
    
    /**
     * Module id 0 means all used services. An id with no used services gives an empty list, never
     * null.
     */
    public synchronized List<Service> getModuleUsedServicesList(int moduleId)
    {
        List<Service> services = new ArrayList<>();
        if (moduleId == 0)
        {
            services.addAll(usedServiceList.stream().map(s -> s.copy()).toList());
        }
        else if (moduleUsedServicesMap.containsKey(moduleId))
        {
            services.addAll(moduleUsedServicesMap.get(moduleId).stream().map(s -> s.copy()).toList());
        }
        return services;
    }
    
    /**
     * Module id 0 means every service. An id with no services gives an empty list.
     */
    public synchronized List<Service> getModuleServicesList(int moduleId)
    {
        List<Service> services = new ArrayList<>();
        if (moduleId == 0)
        {
            services.addAll(serviceList.stream().map(s -> s.copy()).toList());
        }
        else if (moduleServicesMap.containsKey(moduleId))
        {
            services.addAll(moduleServicesMap.get(moduleId).stream().map(s -> s.copy()).toList());
        }
        return services;
    }
    
    /**
     * Not synchronized; it reads the volatile list once and returns the module of the first
     * service with that id, or -1 if none matches.
     */
    public int getModuleIdByServiceId(int serviceId)
    {
        return serviceList.stream().filter(service -> service.getId() == serviceId).findFirst().map(service -> service.getModuleId()).orElse(-1);
    }

    /**
     * Returns "-1" when the module has no used services, matching the placeholder that
     * getServiceData writes for blank strings.
     */
    public synchronized String getModuleUsedServicesString(int moduleId)
    {
        if (moduleUsedServicesStringMap.containsKey(moduleId))
        {
            return moduleUsedServicesStringMap.get(moduleId);
        }
        return "-1";
    }

    public synchronized String getModuleServicesString(int moduleId)
    {
        if (moduleServicesStringMap.containsKey(moduleId))
        {
            return moduleServicesStringMap.get(moduleId);
        }
        return "-1";
    }

    public synchronized BGInstalledModule getInstalledModule(String name)
    {
        return installedModulesMap.get(name);
    }

    /**
     * Returns the cached list object itself rather than copies, unlike the BGModule getters.
     */
    public synchronized List<BGInstalledModule> getInstalledModulesList()
    {
        return installedModules;
    }

    /**
     * Looks only at PLUGIN components and returns null when no plugin has that id.
     */
    public synchronized String getPluginName(int id)
    {
        return installedModules.stream().filter(module -> module.getType() == ComponentType.PLUGIN).filter(module -> module.getId() == id).findFirst().map(module -> module.getName()).orElse(null);
    }

    /**
     * Looks only at PLUGIN components and returns 0 when no plugin has that name.
     */
    public synchronized int getPluginId(String name)
    {
        return installedModules.stream().filter(module -> module.getType() == ComponentType.PLUGIN).filter(module -> module.getName().equals(name)).findFirst().map(module -> module.getId()).orElse(0);
    }

    public synchronized ApplicationModule getApplicationModule(String name)
    {
        return applicationModulesMap.get(name);
    }

    public synchronized ModuleAuth getAuthModule(String name)
    {
        return authModulesMap.get(name);
    }

    /**
     * Goes through the active modules in title order. For each module, it reads the "class"
     * attribute of every "class" child of the extension element named extensionName. Each such
     * class is built through its constructor taking one int, with the module id as the argument.
     */
    public <T
        extends DefaultClassExtension> List<T> extensionListForPoint(T clazzType, String extensionName)
        throws Exception
    {
        List<T> result = new ArrayList<>();
        List<BGModule> moduleList = ModuleCache.getInstance().getModulesList();
        for (BGModule instance : moduleList)
        {
            BGInstalledModule module = instance.getInstalledModule();
            Map<String, Element> extensionMap = module.getServerExtensionMap();
            if (extensionMap == null)
            {
                continue;
            }
            if (extensionMap.containsKey(extensionName))
            {
                for (Element elem : XMLUtils.selectElements(extensionMap.get(extensionName), "class"))
                {
                    String className = elem.getAttribute("class");
                    try
                    {
                        Class<?> clazz = Class.forName(className);
                        @SuppressWarnings("unchecked")
                        T extension = (T)clazz.getConstructor(int.class).newInstance(instance.getId());
                        result.add(extension);
                    }
                    catch (Exception e)
                    {
                        // A class that cannot be loaded or constructed is logged and skipped, and
                        // the other extensions are still returned.
                        getLogger().error("Расширение ["+className+"] для модуля "+module.getName()+" не может быть создано");
                    }

                }
            }
        }
        return result;
    }
}
