package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import java.util.List;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.model.IdTitle;

/**
 * Cправочник тарифных опций: загружается и не редактируется, как справочник услуг модуля.
 */
public class TariffOptionsDirectory
    extends ModuleServicesDirectory
{
    @Override
    protected List<? extends IdTitle> list( ClientContext context, int moduleId )
        throws Exception
    {
        return context.getWebService( TariffOptionService.class, 0 ).tariffOptionList();
    }
}
