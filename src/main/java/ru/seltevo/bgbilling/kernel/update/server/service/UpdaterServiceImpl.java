/*
 * Serves the updater web service by finding updater unit classes through package scanning. It
 * scans the kernel's unit package, then the ".unit" subpackage of each module's server package,
 * then that of each installed plugin. Each class that directly implements UpdaterUnit is built
 * with its no-argument constructor and turned into an item, tagged with its component's name and
 * id. The list is built anew on every call.
 */
package ru.seltevo.bgbilling.kernel.update.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;
import ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService;
import ru.seltevo.bgbilling.kernel.update.server.bean.UpdaterUnit;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService")
public class UpdaterServiceImpl
    extends AbstractService
    implements UpdaterService
{
    @Override
    public SearchResult<UpdaterUnitItem> updaterUnitItemSearch(String componentKey, String status, Page page) throws Exception
    {
        SearchResult<UpdaterUnitItem> searchResult = new SearchResult<UpdaterUnitItem>(page);
        // The items are put into a result built around the given page.
        searchResult.setList(getUpdaterUnitItemList());
        return searchResult;
    }

    private List<UpdaterUnitItem> getUpdaterUnitItemList()
    {
        List<UpdaterUnitItem> list = new ArrayList<>();
        // Kernel units use the component name "kernel" and the id "0"; module and plugin units use
        // their own name and numeric id.
        buildUpdaterUnitItemList("ru.seltevo.bgbilling.kernel.update.server.unit", "kernel", "0", list);
        for (BGModule bgModule : ModuleCache.getInstance().getModulesList())
        {
            buildUpdaterUnitItemList(bgModule.getInstalledModule().getPackageServer() + ".unit", bgModule.getName(), String.valueOf(bgModule.getId()), list);
        }
        // Only installed modules of type PLUGIN are scanned here.
        for (BGInstalledModule bgInstalledModule : ModuleCache.getInstance().getInstalledModulesList().stream().filter(n -> n.getType() == ComponentType.PLUGIN).toList())
        {
            buildUpdaterUnitItemList(bgInstalledModule.getPackageServer() + ".unit", bgInstalledModule.getName(), String.valueOf(bgInstalledModule.getId()), list);
        }
        return list;
    }

    private void buildUpdaterUnitItemList(String packageName, String componentName, String unitId, List<UpdaterUnitItem> list)
    {
        for (Class<?> clazz : Utils.getClassList(packageName))
        {
            Class<?>[] classInterfaces = clazz.getInterfaces();
            for (Class<?> clazzIf : classInterfaces)
            {
                // getInterfaces lists only the interfaces a class declares itself, so a class that
                // gets UpdaterUnit through a superclass or a subinterface is not picked up.
                if (clazzIf == UpdaterUnit.class)
                {

                    try
                    {
                        // Needs a public no-argument constructor; if construction or conversion
                        // throws, the stack trace is printed and the class is skipped.
                        UpdaterUnit updaterUnit = clazz.asSubclass(UpdaterUnit.class).getConstructor().newInstance();
                        UpdaterUnitItem updaterUnitItem = updaterUnit.toUpdaterUnitItem();
                        updaterUnitItem.setComponentName(componentName);
                        updaterUnitItem.setUnitId(unitId);
                        list.add(updaterUnitItem);
                        // Stops the interface loop, so each class adds at most one item.
                        break;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        break;
                    }

                }
            }
        }
    }
}
