package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;

/**
 * Получение списка тарифных групп.
Метод предоставляет возможность получения списка тарифных групп с указанием параметров каждой.
 *
 */
public class ActionListTariffGroups
    extends ActionBase
{
    /**
     * Builds the response from every tariff group, ordered by title; the DAO is closed by
     * try-with-resources even if building the list fails.
     */
    @Override
    public void doAction()
        throws Exception
    {
        try (TariffGroupDao tariffGroupDao = new TariffGroupDao( con))
        {
            buildList(
                    rootNode,
                    tariffGroupDao.list());
        }
    }
}
