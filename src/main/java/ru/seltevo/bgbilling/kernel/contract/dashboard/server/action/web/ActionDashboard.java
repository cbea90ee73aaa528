/*
 * Web action for a contract's personal dashboard: execute selects the dashboard JSP, and paths and
 * list dispatch to module views. list takes a group key from the request, finds that group's
 * children in the item tree held in a request attribute, and builds a breadcrumb chain, rooted at
 * a synthetic "group0" item, in the session. It then adds the formatted balance and an amount to
 * be paid before dispatching. Both recursive helpers descend only into FOLDER items.
 */
package ru.seltevo.bgbilling.kernel.contract.dashboard.server.action.web;

import seltevo.billing.server.ActionResultContentType;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean.DashboardItem;
import ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean.DashboardItemType;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.WebAmountToBePaidEvent;
import ru.seltevo.common.Utils;

/**
 * Интерфейс(kernel.contract.dashboard): организация личного кабинета пользователя
 */
public class ActionDashboard
    extends AbstractAction
{
    public ActionDashboard()
    {
        super("contract");
    }

    @Override
    public void execute()
        throws BGException
    {
        setResultParam("contentType", ActionResultContentType.jsp);
        setResultParam("jspPage", "contract/dashboard.jsp");
    }

    public void paths()
        throws BGException
    {
        requestDispatcher(moduleName, "dashboard_paths");
    }

    /**
     * Вывод списка-состояния доступных для данного пользователя пунктов dashboard
     */
    public void list()
        throws BGException
    {
        List<DashboardItem> dashboardPaths = new ArrayList<>();

        String key = context.getRequest().getParameter("key");

        // "group0" is the synthetic root, so for it or for no key at all no subtree is searched
        // and the breadcrumb holds only the root.
        if (key != null && !"group0".equals(key))
        {
            // The attribute must hold the item tree here; a null list would throw when the helpers
            // loop over it.
            List <DashboardItem> dashboardItems = (List<DashboardItem>)context.getRequest().getAttribute("dashboardItems");
            // найти в структуре требуемый уровень и передать в jsp
            setResultParam("dashboardItems", getListForKey(dashboardItems, "group0", key));
            // Fills dashboardPaths from the top folder down to the item with the key, or leaves it
            // empty when no item matches.
            getDashboardPaths(dashboardItems, key, dashboardPaths);
        }

        // корневой элемент цепочки пути
        DashboardItem dashboardItem = DashboardItem.builder()
                .setTitle("ГЛАВНАЯ")
                .setKey("group0")
                .build();

        // Inserted at index 0 after the search, so a key found under folders A then B gives [root,
        // A, B, item].
        dashboardPaths.add(0, dashboardItem);
        context.getRequest().getSession().setAttribute("dashboardPaths", dashboardPaths);

        balance();
        BigDecimal ammountToBePaid = BigDecimal.ZERO;
        WebAmountToBePaidEvent event = new WebAmountToBePaidEvent(contractId, ammountToBePaid);
        EventProcessor.getInstance().request(event);
        // The amount published is the one the event holds after request returns, starting from
        // zero.
        setResultParam("ammountToBePaid", event.getAmount());

        requestDispatcher(moduleName, "dashboard_list");
    }

    // рекурсивный поиск элемента dashboard по ключу для построения цепочки пути
    // возвращает true, если элемент найден
    private boolean getDashboardPaths( List <DashboardItem> dashboardItems, String key, List<DashboardItem> dashboardPaths )
    {
        // Depth-first and the first match wins. Each folder on the way down is prepended while the
        // recursion unwinds, so F1 > F2 > K gives K, then [F2, K], then [F1, F2, K].
        for (DashboardItem dashboardItem : dashboardItems)
        {
            // A key match is taken before the type check, so a folder whose key matches is added
            // without searching inside it.
            if (key.equals(dashboardItem.getKey()))
            {
                dashboardPaths.add(0, dashboardItem);
                return true;
            }
            else if (dashboardItem.getItemType() == DashboardItemType.FOLDER)
            {
                if (getDashboardPaths(dashboardItem.getSubItems(), key, dashboardPaths))
                {
                    dashboardPaths.add(0, dashboardItem);
                    return true;
                }
            }
        }
        return false;
    }

    // поиск рекурсивный уровня контракта dashboard по его ключу + поиск и установка ключа parent group
    private List<DashboardItem> getListForKey( List<DashboardItem> dashboardItems, String parentKey, String key )
    {
        // Returns the sub-items of the item with the key, or null when none matches. parentKey is
        // the enclosing folder's key, "group0" at the top level, and it is published as
        // dashboardParentGroupKey when it is not null.
        for (DashboardItem dashboardItem : dashboardItems)
        {
            if (key.equals(dashboardItem.getKey()))
            {
                // установка предка для dashboardParentGroupKey
                if (parentKey != null)
                {
                    setResultParam("dashboardParentGroupKey", parentKey);
                }

                // Matching a PAGE item returns its sub-item list, which is empty unless it was
                // set.
                return dashboardItem.getSubItems();
            }
            else if (dashboardItem.getItemType() == DashboardItemType.FOLDER)
            {
                List<DashboardItem> list = getListForKey(dashboardItem.getSubItems(), dashboardItem.getKey(), key);
                if (list != null)
                {
                    return list;
                }
            }
        }

        return null;
    }

    //запрос баланса лицевого счета
    private void balance()
        throws BGException
    {
        ConvergenceBalanceManager convergenceBalanceManager = ConvergenceBalanceManager.getInstance();
        // The balance is taken as of the moment of the request.
        ConvergenceBalance convergenceBalance = convergenceBalanceManager.getBalance(context.getConnectionSet(), contractId, System.currentTimeMillis());

        // The format locale is the fallback when the request sends no Accept-Language header.
        java.util.Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        String acceptLanguage = context.getRequest().getHeader("Accept-Language");
        if (Utils.notBlankString(acceptLanguage))
        {
            // Keeps only the language of the first tag: "ru-RU,ru;q=0.9" splits down to "ru-RU",
            // then "ru".
            locale = new Locale(acceptLanguage.split(",")[0].split(";")[0].split("-")[0]);
        }

        // Grouping and decimal separators follow that language, so the balance arrives as
        // formatted text rather than a number.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        setResultParam("balanceSum", numberFormat.format(convergenceBalance.getBalance()));
    }
}
