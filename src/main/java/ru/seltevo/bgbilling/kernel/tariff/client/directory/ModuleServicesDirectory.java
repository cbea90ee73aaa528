/*
 * Fills a read-only directory with a module's services fetched through the ModuleService web
 * service: loadDir obtains a client context, asks list for the items, appends them to the
 * inherited items list, and shows any failure in an error dialog instead of rethrowing it.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import java.util.List;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.model.IdTitle;

/**
 * Cправочник услуг модуля.
 */
public class ModuleServicesDirectory
    extends DefaultDirectory
{
    @Override
    protected void loadDir( int moduleId )
    {
        try
        {
            ClientContext context;
            // When there is no current context, a fallback context built from null and zero
            // arguments is used so the web service call can still be made.
            if (( context = ClientContext.get()) == null)
                context = new ClientContext( null, 0, 0, null, null );

            // Results are appended to the inherited items list; nothing here clears it first.
            items.addAll( list( context, moduleId ) );
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Элементы справочника от веб-сервиса.
     */
    protected List<? extends IdTitle> list( ClientContext context, int moduleId )
        throws Exception
    {
        // Subclasses may override this to take the items from another source; loadDir calls it
        // once per load.
        return context.getWebService( ModuleService.class, 0 ).serviceList( moduleId );
    }

    /**
     * Returning -1 reports that no value was added.
     */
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
