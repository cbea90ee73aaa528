/*
 * Builds the public navigation page: a list of dashboard tiles, one for each enabled public
 * service, passed to the view with a page title and a JSP path through result parameters. Access
 * restore is shown unless the setup turns it off, while online payment is shown only when the
 * setup turns it on.
 */
package ru.seltevo.bgbilling.kernel.admin.navigation.server.action.pub;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean.DashboardItem;

public class ActionNavigation
    extends AbstractAction
{
    public ActionNavigation()
    {
        super( "" );
    }

    @Override
    public void execute()
        throws BGException
    {
        List<DashboardItem> dashboardItems = new ArrayList<>();

        // Defaults to true, so the tile appears when the key is missing.
        if (setup.getBoolean("pub.access.restore.enable", true))
        {
            DashboardItem dashboardItem = DashboardItem.builder()
                .setAction("AccessRestore")
                .setIcon("default/security.png")
                .setTitle("Восстановление доступа в ЛК")
                .setDescription("Если не помните номер договора или пароль для доступа в Личный Кабинет(ЛК), попробуйте восстановить его с помощью данного сервиса.")
                .build();

            dashboardItems.add(dashboardItem);
        }

        // Defaults to false, so payment needs an explicit setup entry.
        if (setup.getBoolean("pub.payment.enable", false))
        {
            DashboardItem dashboardItem = DashboardItem.builder()
                .setAction("DoTransaction")
                .setIcon("default/payment.png")
                .setTitle("Пополнение счета")
                .setDescription("Пополнение счета договора с помощью он-лайн способов (оплата картой, СБП, QR-код и т.д.)")
                .build();

            dashboardItems.add(dashboardItem);
        }

        setResultParam("pageTitle", "Доступные сервисы");
        setResultParam("jspPage", "contract/navigation.jsp");
        // An empty list is still passed when both services are off.
        setResultParam("dashboardItems", dashboardItems);
    }
}
