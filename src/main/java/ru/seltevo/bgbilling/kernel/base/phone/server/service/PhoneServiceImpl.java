/*
 * Web service endpoint that exports a cost map as a string: each call opens a CostMapManager on
 * the service's connection and module id and returns what exportMap yields for the given map id
 * and code.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService")
public class PhoneServiceImpl extends AbstractService
    implements PhoneService
{
    @Override
    public String exportCostMap(int costMapId, String code)
        throws Exception
    {
        // The try-with-resources closes the manager once exportMap returns or throws, so every
        // call works with a fresh manager.
        try (CostMapManager costMapManager = new CostMapManager(getConnection(), moduleId))
        {
            return costMapManager.exportMap(costMapId, code);
        }
    }
}
