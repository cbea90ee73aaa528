/*
 * Keeps a process-wide registry of contract search implementations, built from three sources in
 * order: kernel classes in a fixed package, each installed module's searchimpl package, and
 * dynamic classes registered for the ContractSearchable interface. For each class it stores an
 * instance keyed by class name plus a SearchImplementation wrapper describing it. Both collections
 * are static and guarded by the map's monitor, and readers receive copies or single lookups.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;

public class ContractSearchableClassesCache extends BGLogger {

    private static ContractSearchableClassesCache searchableClassesCash;
    private static final Map<String, ContractSearchable> implClasses = new HashMap<>();
    /**
     * Wrappers are built alongside implClasses in load order. Each starts disabled and has no id
     * set.
     */
    private static final List<SearchImplementation> implementationWrappers = new ArrayList<>();

    public static ContractSearchableClassesCache getInstance() {
        if (searchableClassesCash == null) {
            searchableClassesCash = new ContractSearchableClassesCache();
        }
        return searchableClassesCash;
    }

    /**
     * A failed first load is only logged, so the singleton still exists holding whatever loaded
     * before the failure. reloadSearchClasses can be called again later.
     */
    private ContractSearchableClassesCache() {
        try {
            reloadSearchClasses();
            getLogger().debug("Loading searchable implementation classes is successful");
        } catch (Exception ex) {
            logError(ex);
        }
    }

    public void reloadSearchClasses() throws Exception {
        // Clearing and all three loads run under one lock, so the synchronized readers never see a
        // half-built registry. An exception escaping the custom step leaves the kernel and module
        // entries in place and propagates to the caller.
        synchronized (implClasses) {
            implClasses.clear();
            implementationWrappers.clear();
            loadKernelImplementation();
            loadModulesImplementation();
            loadCustomImplementation();
        }
    }

    private void loadKernelImplementation() {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Initialize kernel searchable classes");
        }
        // Each kernel class is instantiated through Utils.newInstance. A null result skips the
        // class and a BGException is logged, so one bad class does not stop the rest.
        Utils.getClassList("ru.seltevo.bgbilling.kernel.contract.search.server.searchimpl").forEach(kernelClazz -> {
            try {
                ContractSearchable kernelImplClazz = Utils.newInstance(kernelClazz.getName(), ContractSearchable.class);
                if (kernelImplClazz != null) {
                    implClasses.put(kernelClazz.getName(), kernelImplClazz);
                    implementationWrappers.add(createImplementationWrapper("Ядро", 0, kernelClazz.getName(), kernelImplClazz.getTitle()));
                }
            } catch (BGException ex) {
                logError(ex);
            }
        });
    }

    private void loadModulesImplementation() {
        getLogger().debug("Initialize modules and plugins searchable classes");
        Map<String, String> installedModulesWithServerPath = new HashMap<>();
        // Maps each module name to its server package. For example, a package p gives the scan
        // path p.searchimpl below.
        ModuleCache.getInstance().getInstalledModulesList().forEach(module -> installedModulesWithServerPath.put(module.getName(), module.getPackageServer()));
        List<BGModule> installedModules = ModuleCache.getInstance().getModulesList();
        installedModules.forEach(installedModule ->
                Utils.getClassList(installedModulesWithServerPath.get(installedModule.getName()) + ".searchimpl").forEach(moduleClass -> {
                    try {
                        ContractSearchable moduleImplClazz = Utils.newInstance(moduleClass.getName(), ContractSearchable.class);
                        if (moduleImplClazz != null) {
                            implClasses.put(moduleClass.getName(), moduleImplClazz);
                            // Module wrappers carry the module's real id and title, and the
                            // display title gets the module title appended in parentheses. For
                            // example, a search titled Phone in module X becomes "Phone ( X )".
                            implementationWrappers.add(
                                    createImplementationWrapper(
                                            installedModule.getTitle(), installedModule.getId(), moduleClass.getName(),
                                            moduleImplClazz.getTitle() + " ( " + installedModule.getTitle() + " )"
                                    ));
                        }
                    } catch (BGException ex) {
                        logError(ex);
                    }
                })
        );
    }

    private void loadCustomImplementation() throws Exception {
        getLogger().debug("Initialize custom searchable classes");
        // Custom searches are listed by DynamicCodeService and instantiated through
        // DynamicClassManager. Only BGException is caught per class.
        ServerContext serverContext = (ServerContext) ServerContext.get();
        DynamicCodeService dynamicCodeService = serverContext.getService(DynamicCodeService.class, 0);
        DynamicClassManager dynamicClassManager = DynamicClassManager.getInstance();
        // custom implementation classes
        dynamicCodeService.getDynamicClassesByInterface(ContractSearchable.class.getName()).forEach(customSearch -> {
            try {
                ContractSearchable customImplClass = dynamicClassManager.newInstance(ContractSearchable.class, customSearch.getClassName());
                implClasses.put(customSearch.getClassName(), customImplClass);
                implementationWrappers.add(createImplementationWrapper("Пользовательский", 0,
                        customSearch.getClassName(), customImplClass.getTitle()));
            } catch (BGException e) {
                logError(e);
            }
        });
    }

    /**
     * Shared wrapper factory. Titles pass through Utils.maskBlank with a fallback label, and
     * enable is always false here.
     */
    private SearchImplementation createImplementationWrapper(String moduleTitle, int moduleId, String pathToImplClass, String title) {
        return SearchImplementation.builder()
                .setModuleTitle(moduleTitle)
                .setModuleId(moduleId)
                .setPathToImplClass(pathToImplClass)
                .setTitle(Utils.maskBlank(title, "Название не установлено"))
                .setEnable(false)
                .build();
    }

    /**
     * Returns a copy of the shared map taken while no reload is running.
     */
    public Map<String, ContractSearchable> getClasses() {
        synchronized (implClasses) {
            return new HashMap<>(implClasses);
        }
    }

    /**
     * Single lookup under the lock. It returns null for a class name that is not loaded, as
     * HashMap.get does.
     */
    public ContractSearchable getClass(String pathToClass) {
        synchronized (implClasses) {
            return implClasses.get(pathToClass);
        }
    }

    /**
     * The list is copied but the SearchImplementation objects inside are shared, so changing a
     * returned wrapper's fields changes the cached one.
     */
    public List<SearchImplementation> getImplementationsWrapper() {
        synchronized (implClasses) {
            return new ArrayList<>(implementationWrappers);
        }
    }
}
