/*
 * Loads contract payment types from the admin module's ListDirectory action and exposes them as a
 * read-only directory. loadDir builds the request, fetches the XML reply through the inherited
 * getDoc, and turns each directory item element into an IdTitle appended to items; addValue and
 * removeValue change nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class PaymentTypesDirectory
    extends DefaultDirectory
{

    @Override
    protected void loadDir( int mid )
        throws Exception
    {
        Request request = new Request();
        request.setModule( "admin" );
        request.setAction( "ListDirectory" );
        request.setAttribute( "mode", "1" );
        // The dir attribute names the payment types list that the server should return.
        request.setAttribute( "dir", "unedit_contract_payment_types" );

        Document doc = getDoc( request );

        // A null document leaves items as it was, so the directory stays empty instead of failing.
        if( doc != null )
        {
            for( Element service : XMLUtils.selectElements( doc.getDocumentElement(), "/data/directory/item" ) )
            {
                IdTitle di = new IdTitle();
                di.setTitle( service.getAttribute( "title" ) );
                // A missing or non-numeric id attribute makes parseInt throw
                // NumberFormatException, which loadDir passes on to its caller.
                di.setId( Integer.parseInt( service.getAttribute( "id" ) ) );
                items.add( di );
            }
        }
    }

    @Override
    public int addValue( String value )
    {
        // -1 reports that nothing was added, and removeValue below ignores its code argument.
        return -1;
    }

    @Override
    public void removeValue( int code )
    {
    }
}
