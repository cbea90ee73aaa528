/*
 * Lists the telephony tariff trees of module mid as a read-only directory: loadDir calls the
 * tariff module's TreesWithModuleList action with showUsed set to 1, then converts each returned
 * list item element into an IdTitle appended to items. Editing calls are accepted but change
 * nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory.phone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Cправочник деревьев тарифных планов телефонии.
 */
public class TariffTreeDirectory extends DefaultDirectory
{
    @Override
    protected void loadDir( int mid )
            throws Exception
    {
        Request req = new Request();
        req.setModule( "tariff" );
        req.setAction( "TreesWithModuleList" );
        req.setAttribute( "mid", mid );
        req.setAttribute( "showUsed", "1" );

        Document doc = getDoc( req );

        if( doc != null )
        {
            // Each /data/list/item element becomes one entry in document order; a non-integer id
            // throws NumberFormatException out of loadDir.
            for( Element e : XMLUtils.selectElements( doc, "/data/list/item" ) )
            {
                IdTitle di = new IdTitle();
                di.setTitle( e.getAttribute( "title" ) );
                di.setId( Integer.parseInt( e.getAttribute( "id" ) ) );
                items.add( di );
            }
        }
    }

    @Override
    public int addValue( String value )
    {
        // -1 signals that no value was added, so callers see the directory as not editable.
        return -1;
    }

    @Override
    public void removeValue( int code )
    {
    }
}
