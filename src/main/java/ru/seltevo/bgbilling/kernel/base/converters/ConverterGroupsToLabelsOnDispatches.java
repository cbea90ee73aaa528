/*
 * Replaces each contract-group condition on dispatch mailings with a contract-label condition, but
 * only when the dispatch plugin is loaded. runConverter stores the connection and a DAO in fields
 * before it calls the conversion, which needs both to be set. Group numbers become label ids
 * through the same plus-2 offset, are filtered to labels that exist, and every dispatch with at
 * least one condition is saved back with its condition list rebuilt in the original order. No
 * run-once flag is kept; on a later run no group conditions remain, so the saved lists do not
 * change.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.Dispatch;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractGroupCondition;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractLabelCondition;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;
import ru.seltevo.bgbilling.plugins.dispatch.server.dao.DispatchDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;

/**
 * Конвертер условий отправки договоров по группам на отправку по меткам.
 * Условие DispatchContractGroupCondition конвертируется в DispatchContractLabelCondition
 */
public class ConverterGroupsToLabelsOnDispatches extends AbstractBGConverter {
    /**
     * Shared state for a single run, set at the start of runConverter and read by
     * convertConditionsOnDispatchList.
     */
    private Connection connection;
    private DispatchDao dispatchDao;

    @Override
    public void runConverter(Connection connection) {
        BGPluginServer dispatchPlugin = findDispatchPlugin();
        // Without the dispatch plugin there is nothing to convert, so the method returns before it
        // touches the connection.
        if (dispatchPlugin == null) {
            return;
        }
        getLogger().info("Запуск конвертёра для плагина Dispatch");
        this.connection = connection;
        dispatchDao = new DispatchDao(connection);
        try {
            List<Dispatch> dispatchList = dispatchDao.getList();
            getLogger().info("Всего рассылок для обработки=" + dispatchList.size());
            if (Utils.isEmptyCollection(dispatchList)) {
                return;
            }
            convertConditionsOnDispatchList(dispatchList);
            getLogger().info("Конвертёр для плагина Dispatch закончил работу");
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Поиск плагина рассылок
     *
     * @return плагин рассылок
     */
    private BGPluginServer findDispatchPlugin() {
        BGPluginManagerServer pluginManager = BGPluginManagerServer.getManager();
        for (Map.Entry<String, BGPluginServer> plugin
            : pluginManager.getPluginsMap().entrySet()) {
            // The match is on the plugin's own id, not on the map key. The first plugin with that
            // id is returned, and null means the plugin is not loaded.
            if ("ru.seltevo.bgbilling.plugins.dispatch".equals(plugin.getValue().getId())) {
                return plugin.getValue();
            }
        }
        return null;
    }

    /**
     * Конвертация и сохранение рассылок
     *
     * @param dispatchList - список рассылок
     * @throws Exception
     */
    private void convertConditionsOnDispatchList(List<Dispatch> dispatchList) throws Exception {
        ContractLabelManager contractLabelManager = new ContractLabelManager(connection);
        // Existing label ids are loaded once before the loop and reused for every dispatch.
        List<Integer> allLabelIds = contractLabelManager.getContractLabelItemList(false).stream()
                .mapToInt(Id::getId).boxed().collect(Collectors.toList());
        for (Dispatch dispatch : dispatchList) {
            List<DispatchCondition> conditions = dispatch.getConditions();
            if (Utils.isEmptyCollection(conditions)) {
                continue;
            }
            List<DispatchCondition> newConditions = new ArrayList<>();
            for (DispatchCondition condition : conditions) {
                if (condition instanceof DispatchContractGroupCondition) {
                    getLogger().info(
                            "Было найдено старое условие отправки по группам договора для рассылки: "
                                    + dispatch.getTitle()
                    );
                    long groups = ((DispatchContractGroupCondition) condition).getGroups();
                    List<Integer> groupsIds = Utils.toIntegerList(Utils.maskToEnum(groups)).stream()
                            .mapToInt(x -> x + 2).boxed().collect(Collectors.toList());
                    // берём только те метки, которые реально существуют
                    List<Integer> selectedLabelIds = new ArrayList<>();
                    // Only groups whose shifted id is an existing label are kept. For example,
                    // groups that give ids 3 and 9 when only label 3 exists produce a condition
                    // with label 3; if none of the ids exist, the new condition gets an empty
                    // label set.
                    for (Integer groupId : groupsIds) {
                        if (allLabelIds.contains(groupId)) {
                            selectedLabelIds.add(groupId);
                        }
                    }
                    DispatchContractLabelCondition contractLabelCondition = new DispatchContractLabelCondition();
                    // The HashSet drops repeated ids.
                    contractLabelCondition.setLabels(new HashSet<>(selectedLabelIds));
                    newConditions.add(contractLabelCondition);
                } else {
                    newConditions.add(condition);
                }
            }
            dispatch.setConditions(newConditions);
            dispatchDao.update(dispatch);
        }
    }
}
