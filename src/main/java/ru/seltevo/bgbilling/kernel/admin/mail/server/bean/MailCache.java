/*
 * Finds mail templates for the kernel, each installed module and each plugin. It scans the ".mail"
 * sub-package of each component for MailData classes, creates an instance of each one and groups
 * the instances by component name. The grouping is built once, on first use, into a static map
 * that all instances share, and nothing here rebuilds it. getMailList reads one group, and
 * getMailComponentList turns the groups into display DTOs with the kernel first.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;

public class MailCache extends BGLogger {

    /**
     * Keyed by "kernel", an installed module's name or a plugin's map key; it stays null until the
     * first call to getMailCacheMap.
     */
    private static Map<String, List<MailData>> mailCacheMap = null;

    /**
     * Returns null for a component with no loaded mail classes, because the map only holds keys
     * that received at least one instance.
     */
    public List<MailData> getMailList(String componentId) {
        return getMailCacheMap().get(componentId);
    }

    public List<MailComponentDto> getMailComponentList() {
        List<MailComponentDto> componentDtos = new ArrayList<>();
        MailComponentDto mailKernel = new MailComponentDto();
        mailKernel.setType("kernel");
        mailKernel.setComponentName("kernel");
        mailKernel.setComponentTitle("Ядро");
        // The kernel entry is added unconditionally, ahead of any module or plugin, and its count
        // comes from the "kernel" group.
        mailKernel.setMailCount(getMailCacheMap().get(mailKernel.getComponentName()).size());
        componentDtos.add(mailKernel);

        // Modules and plugins are listed only when their group holds one or more mail instances,
        // so components without mail classes are left out.
        for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
            BGInstalledModule bgInstalledModule = bgModule.getInstalledModule();
            List<MailData> datas = getMailCacheMap().get(bgInstalledModule.getName());
            if (datas != null && !datas.isEmpty()) {
                MailComponentDto dto = new MailComponentDto();
                dto.setType("module");
                dto.setComponentName(bgInstalledModule.getName());
                dto.setComponentTitle(bgModule.getGuiTitle());
                // Only module DTOs carry a module id; the kernel and plugin DTOs leave it unset.
                dto.setModuleId(bgModule.getId());
                dto.setMailCount(datas.size());
                componentDtos.add(dto);
            }
        }

        for (Entry<String, BGPluginServer> entry : BGPluginManagerServer.getManager().getPluginsMap().entrySet()) {
            List<MailData> datas = getMailCacheMap().get(entry.getKey());
            if (datas != null && !datas.isEmpty()) {
                MailComponentDto dto = new MailComponentDto();
                dto.setType("plugin");
                dto.setComponentName(entry.getKey());
                dto.setComponentTitle(entry.getValue().getName());
                dto.setMailCount(datas.size());
                componentDtos.add(dto);
            }
        }

        return componentDtos;
    }

    private Map<String, List<MailData>> getMailCacheMap() {
        // The map is filled locally and assigned to the field only after every component has been
        // scanned, so the field goes from null straight to the full map.
        if (mailCacheMap == null) {
            final Map<String, List<MailData>> map  = new HashMap<>();

            loadMailData("ru.seltevo.bgbilling.kernel.admin.mail.server.mail", "kernel", map);

            for (BGInstalledModule bgInstalledModule : ModuleCache.getInstance().getInstalledModulesList()) {
                // Only installed entries of type MODULE are scanned; for a server package p,
                // classes are looked up in p.mail.
                if (bgInstalledModule.getType() == ComponentType.MODULE) {
                    loadMailData(bgInstalledModule.getPackageServer() + ".mail", bgInstalledModule.getName(), map);
                }
            }

            for (Entry<String, BGPluginServer> entry : BGPluginManagerServer.getManager().getPluginsMap().entrySet()) {
                // Plugins share the map with modules, so a plugin key equal to a module name adds
                // to that module's list.
                loadMailData(entry.getValue().getPackServer() + ".mail", entry.getKey(), map);
            }

            mailCacheMap = map;
        }
        return mailCacheMap;
    }

    private void loadMailData(String packageName, String componentName, Map<String, List<MailData>> map) {
        for (Class<?> clazz : Utils.getClassList(packageName)) {
            // This matches MailData itself as well as its subclasses among the classes that
            // Utils.getClassList returns.
            if (MailData.class.isAssignableFrom(clazz)) {
                try {
                    String componentId = componentName;
                    MailData mailData = Utils.newInstance(clazz.getName(), MailData.class);
                    List<MailData> mailDatas = map.get(componentId);
                    if (mailDatas == null) {
                        mailDatas = new ArrayList<>();
                        map.put(componentId, mailDatas);
                    }
                    mailDatas.add(mailData);
                } catch (Exception ex) {
                    // A class that fails to instantiate is logged and skipped, so the remaining
                    // classes in the package still load.
                    logError(ex);
                }
            }
        }
    }
}
