package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Справочник только для чтения: элементы (id, title) из ответа сервера на запрос.
 */
public abstract class RequestListDirectory
    extends DefaultDirectory
{
    private final String itemPath;

    protected RequestListDirectory( String itemPath )
    {
        this.itemPath = itemPath;
    }

    protected abstract Request request( int mid );

    @Override
    protected void loadDir( int mid )
    {
        Document doc = getDoc( request( mid ) );
        if( doc != null )
        {
            for( Element e : XMLUtils.selectElements( doc, itemPath ) )
            {
                items.add( new IdTitle( Utils.parseInt( e.getAttribute( "id" ) ), e.getAttribute( "title" ) ) );
            }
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
