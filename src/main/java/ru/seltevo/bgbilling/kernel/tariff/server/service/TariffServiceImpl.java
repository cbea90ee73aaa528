/*
 * Exposes tariff administration as a web service endpoint. Tariff plans and tariff groups go
 * through the context directory for id 0, while tariff variables, their values and plan searches
 * go through DAOs opened on the service connection, and the label tree goes through
 * TariffLabelManager. Each write or delete of a tariff variable or one of its values publishes a
 * TariffVarModifiedEvent after the store call returns, so a call that throws publishes nothing.
 * Option items for a variable come from a cross-component query to the module, and plans found by
 * label are loaded through the TariffService that the context returns.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffVarModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffLabelManager;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffVarDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffVarValueDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService")
public class TariffServiceImpl extends AbstractService implements TariffService
{
    @Override
    public SearchResult<TariffPlan> searchTariffPlans(List<Integer> labelIds, List<Integer> moduleIds, int showUsed, Page page) throws Exception {
        // The result starts from the requested page, and the DAO fills it in place rather than
        // returning a new object.
        SearchResult<TariffPlan> searchResult = new SearchResult<>(page);
        // The try-with-resources block closes the DAO when the search finishes or throws.
        try (TariffPlanDao tariffPlanDao = new TariffPlanDao(getConnection())) {
            tariffPlanDao.searchTariffPlans(searchResult, showUsed, moduleIds, labelIds, "");
        }
        return searchResult;
    }

    @Override
    public List<TariffPlan> tariffPlanList(List<Integer> contractLabelIds, Integer personType, String title) throws Exception {
        // The whole directory is listed only when all three filters are absent: no labels (null or
        // empty), no person type (null or negative), and an empty title. For example, personType
        // -1 with no labels takes the directory branch, while personType 0 sends the request to
        // the DAO filter.
        if ( (contractLabelIds == null || contractLabelIds.isEmpty()) && (personType == null || personType < 0) && Utils.isEmptyString(title) ) {
            return context.<TariffPlan>newDirectory(TariffPlan.class, 0).list();
        } else {
            try (TariffPlanDao tariffPlanDao = new TariffPlanDao(getConnection())) {
                return tariffPlanDao.getTariffPlanList(0, contractLabelIds, personType, title);
            }
        }
    }

    @Override
    public List<IdTitle> tariffPlanTitles() throws Exception {
        // Titles come from the full plan directory listing, mapped one by one. Stream.toList
        // returns an unmodifiable list.
        return context.<TariffPlan>getDirectory(TariffPlan.class, 0).list().stream().map(IdTitle::toIdTitle).toList();
    }

    @Override
    public TariffPlan tariffPlanGet(int id) throws Exception {
        return context.<TariffPlan>getDirectory(TariffPlan.class, 0).get(id);
    }

    @Override
    public void tariffPlanDelete(int id) throws Exception {
        context.<TariffPlan>getDirectory(TariffPlan.class, 0).delete(id);
    }

    @Override
    public int tariffPlanUpdate(TariffPlan tariffPlan) throws Exception {
        context.<TariffPlan>getDirectory(TariffPlan.class, 0).update(tariffPlan);
        // The id is read from the bean after the update, so the caller gets whatever id the
        // directory left on it.
        return tariffPlan.getId();
    }

    @Override
    public TariffGroup tariffGroupGet(int id) throws Exception {
        return context.<TariffGroup>getDirectory(TariffGroup.class, 0).get(id);
    }

    @Override
    public void tariffGroupDelete(int id) throws Exception {
        context.<TariffGroup>getDirectory(TariffGroup.class, 0).delete(id);
    }

    @Override
    public int tariffGroupUpdate(TariffGroup tariffGroup) throws Exception {
        context.<TariffGroup>getDirectory(TariffGroup.class, 0).update(tariffGroup);
        return tariffGroup.getId();
    }

    @Override
    public List<TariffGroup> tariffGroupList() throws Exception {
        return context.<TariffGroup>newDirectory(TariffGroup.class, 0).list();
    }

    @Override
    public List<TariffVar> tariffVars(TariffVarType tariffVarType, List<Integer> tariffPlanIds) throws Exception {
        return new TariffVarDao(getConnection()).list(tariffVarType, tariffPlanIds);
    }

    @Override
    public TariffVar tariffVarGet(int tariffVarId) throws Exception {
        return new TariffVarDao(getConnection()).get(tariffVarId);
    }

    @Override
    public int tariffVarUpdate(TariffVar tariffVar) throws Exception {
        // The event carries the id returned by the DAO rather than the id in the input bean.
        int tariffVarId = new TariffVarDao(getConnection()).updateTariffVar(tariffVar);

        EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarId));

        return tariffVarId;
    }

    @Override
    public int tariffVarDelete(int tariffVarId) throws Exception {
        // Values are removed before the variable, so no values remain for a variable id that is
        // gone. The method returns only the count from the variable delete.
        new TariffVarValueDao(getConnection()).deleteTariffVarValues(tariffVarId);
        int result = new TariffVarDao(getConnection()).delete(tariffVarId);

        EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarId));

        return result;
    }

    @Override
    public List<IdTitle> tariffVarListItems(int moduleId, String varTypeCode) throws Exception {
        List<IdTitle> result = new ArrayList<>();

        // Only the "inet_option" type produces items. Any other code returns an empty list.
        if ("inet_option".equals(varTypeCode)) {
            Map<String, Object> resultMap = EventProcessor.getInstance().doCrossComponentQuery(null, moduleId, "tariffVarListOptionItems", moduleId);
            if (!resultMap.isEmpty()) {
                // Each value in the map from the cross-component query is taken as a list of
                // IdTitle. All the lists are joined in the map's iteration order.
                resultMap.values().forEach(items -> result.addAll( (List<IdTitle>) items ));
            }
        }

        return result;
    }

    @Override
    public SearchResult<TariffVarValue> tariffVarValues(int tariffVarId, Page page) throws Exception {
        SearchResult<TariffVarValue> searchResult = new SearchResult<>(page);
        new TariffVarValueDao(getConnection()).searchTariffVarValue(searchResult, tariffVarId);

        return searchResult;
    }

    @Override
    public void tariffVarValueSet(TariffVarValue tariffVarValue) throws Exception {
        new TariffVarValueDao(getConnection()).update(tariffVarValue);

        // The event id is taken from the value bean, not looked up.
        EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarValue.getTariffVarId()));
    }

    @Override
    public int tariffVarValueDelete(TariffVarValue tariffVarValue) throws Exception {
        int result = new TariffVarValueDao(getConnection()).deleteTariffVarValue(tariffVarValue);

        // The event is published whatever the DAO returns, including a count of 0.
        EventProcessor.getInstance().publish(new TariffVarModifiedEvent(tariffVarValue.getTariffVarId()));

        return result;
    }

    @Override
    public List<TariffLabelItem> getTariffLabelTreeItemList(int tariffPlanId) throws Exception {
        TariffLabelManager tariffLabelManager = new TariffLabelManager(getConnection());

        List<TariffLabelItem> tariffLabelItems = tariffLabelManager.getTariffLabelItemList();

        // For a plan id of 0 or below, the selection flags are left as the manager returned them.
        if(tariffPlanId > 0) {
            Set<Integer> tariffLabelSet = tariffLabelManager.getTariffLabelIds(tariffPlanId);

            for (TariffLabelItem tariffLabelItem : tariffLabelItems) {
                // Each flag is overwritten: it is true only when the item's id is among the plan's
                // labels, so any earlier selection is cleared.
                tariffLabelItem.setSelected(tariffLabelSet.contains(tariffLabelItem.getId()));
            }
        }

        return tariffLabelItems;
    }

    @Override
    public void setTariffLabelTreeItemList(int tariffPlanId, List<TariffLabelItem> items) throws Exception {
        // Only item ids are used, and the HashSet collapses duplicates. A null list yields an
        // empty set, which is still passed to setTariffLabelIds.
        Set<Integer> labelIds = new HashSet<>();
        if (items != null)
        {
            for (TariffLabelItem tariffLabelItem : items) {
                labelIds.add(tariffLabelItem.getId());
            }
        }

        new TariffLabelManager(getConnection()).setTariffLabelIds(tariffPlanId, labelIds);
    }

    @Override
    public Set<Integer> getTariffLabelIds(int tariffPlanId) throws Exception {
        return new TariffLabelManager(getConnection()).getTariffLabelIds(tariffPlanId);
    }

    @Override
    public int updateTariffLabelTreeItem(TariffLabelItem tariffLabelItem) throws Exception {
        new TariffLabelManager(getConnection()).updateTariffLabelTreeItem(tariffLabelItem);

        // A null item still reaches the manager first, and -1 is returned afterwards.
        return tariffLabelItem != null ? tariffLabelItem.getId() : -1;
    }

    @Override
    public void removeTariffLabelTreeItem(int tariffLabelItemId) throws Exception {
        new TariffLabelManager(getConnection()).removeTariffLabelItem(tariffLabelItemId);
    }

    @Override
    public List<TariffPlan> getTariffListByLabelId(int labelId) throws Exception {
        Set<Integer> tariffIds = new TariffLabelManager(getConnection()).getTariffIdsByLabelId(labelId);

        if (tariffIds.isEmpty()) {
            // An early return gives an immutable empty list and skips the service lookup.
            return Collections.emptyList();
        }

        List<TariffPlan> tariffs = new ArrayList<>();
        // Plans are loaded through the TariffService from the context, in the iteration order of
        // the id set. The list is not sorted.
        TariffService tariffService = context.getService(TariffService.class, 0);
        for (Integer id : tariffIds) {
            tariffs.add(tariffService.tariffPlanGet(id));
        }

        return tariffs;
    }
}
