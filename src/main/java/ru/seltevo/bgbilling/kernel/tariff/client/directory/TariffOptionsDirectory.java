package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;

/**
 * Cправочник тарифных опций.
 */
public class TariffOptionsDirectory
    extends DefaultDirectory
{
    @Override
    protected void loadDir( int moduleId )
    {
        try
        {
            ClientContext context;
            if (( context = ClientContext.get()) == null)
                context = new ClientContext( null, 0, 0, null, null );

            items.addAll( context.getWebService( TariffOptionService.class, 0 ).tariffOptionList() );
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    @Override
    public int addValue( String value )
    {
        // не редактируется
        return -1;
    }

    @Override
    public void removeValue( int code )
    {
        // не редактируется
    }
}
