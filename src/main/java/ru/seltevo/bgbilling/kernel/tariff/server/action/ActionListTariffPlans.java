/*
 * Reads filter and paging parameters from the request and asks the tariff plan DAO for one page of
 * matching plans. It then writes each plan as an item element under a tariffPlans node. When
 * contract counts are requested, a second DAO call fetches counts for the ids on the loaded page
 * only. The DAO is closed before any XML is built, so all database work finishes first, and the
 * page attributes are set on the list node last.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.server.ActionBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Получение списка тарифных планов.
Метод позволяет получить список тарифных планов. Тарифные планы можно отфильтровать по модулям и меткам.
<br/>
Поддерживает постраничную разбивку. 
 *
 */
public class ActionListTariffPlans
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // The request parameter is named showUsed but is passed to the search as the plan filter
        // mode, defaulting to 2 when absent.
        final int showActual = getIntParameter("showUsed", 2);
        final List<Integer> moduleIds = Utils.toIntegerList( getParameter("moduleId"));
        final List<Integer> labelIds = Utils.toIntegerList( getParameter("labelIds"));
        final boolean contractCount = getBooleanParameter("contractCount", false);
        final Page page = getPage();
        // Page size defaults to -1 when the request does not give one; searchTariffPlans decides
        // how that value is handled.
        page.setPageSize(getIntParameter("pageSize", -1));
        final Element tariffPalnList = createElement(rootNode, "tariffPlans");
        final TariffPlanDao tariffPlanManager = new TariffPlanDao(con);

        final SearchResult<TariffPlan> searchResult = new SearchResult<>(page);
        tariffPlanManager.searchTariffPlans(searchResult, showActual, moduleIds, labelIds, getParameter("titleMask"));

        // загрузка количества контрактов по тарифному плану
        Map<Integer, TariffPlanDao.TariffPlanCounts> countMap = null;

        // Counts are fetched only for plans on the current page, so a page of 3 plans leads to one
        // count call for those 3 ids.
        if (contractCount)
        {
            final List<Integer> tariffIds = new ArrayList<>();

            // получение списка идентификаторов
            for (final TariffPlan tariff : searchResult.getList())
            {
                tariffIds.add(tariff.getId());
            }

            countMap = tariffPlanManager.getTariffContractCount(tariffIds);
        }

        tariffPlanManager.close();

        for (final TariffPlan tariff: searchResult.getList())
        {
            final Element item = createElement( tariffPalnList, "item");
            item.setAttribute( "id", String.valueOf( tariff.getId()));
            item.setAttribute( "title", tariff.getTitle());

            if (contractCount)
            {
                // countMap is filled under the same contractCount flag, so it is set here. A plan
                // missing from the map simply gets no count attributes.
                final TariffPlanDao.TariffPlanCounts counts = countMap.get( tariff.getId());

                if (counts != null)
                {
                    item.setAttribute( "countChild", counts.countChild.toString());
                    item.setAttribute( "countActive", counts.countActive.toString());
                    item.setAttribute( "countAll", counts.countAll.toString());
                }
            }

            item.setAttribute( "comment", tariff.getComment());
        }

        setPageAttribute(tariffPalnList, page);
    }
}
