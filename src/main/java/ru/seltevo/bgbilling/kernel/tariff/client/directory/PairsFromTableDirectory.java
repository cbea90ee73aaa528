package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Справочник модуля из таблицы &lt;table&gt;_&lt;mid&gt; (id, title) через действие admin/PairsFromTable:
 * список и добавление.
 */
public abstract class PairsFromTableDirectory
    extends DefaultDirectory
{
    private final String table;
    private int mid;

    protected PairsFromTableDirectory( String table )
    {
        this.table = table;
    }

    private Request request( String command )
    {
        return new Request().setModule( "admin" ).setModuleId( mid ).setAction( "PairsFromTable" )
            .setAttribute( "table", table ).setAttribute( "command", command );
    }

    @Override
    protected void loadDir( int mid )
    {
        this.mid = mid;
        Document doc = getDoc( request( "list" ) );
        if( doc != null )
        {
            for( Element e : XMLUtils.selectElements( doc, "/data/list/item" ) )
            {
                items.add( new IdTitle( Utils.parseInt( e.getAttribute( "id" ) ), e.getAttribute( "value" ) ) );
            }
        }
    }

    @Override
    public int addValue( String value )
    {
        Document doc = getDoc( request( "add" ).setAttribute( "title", value ) );
        int id = doc != null ? Utils.parseInt( doc.getDocumentElement().getAttribute( "id" ), -1 ) : -1;
        if( id > 0 )
        {
            items.add( new IdTitle( id, value ) );
        }
        return id;
    }

    @Override
    public void removeValue( int code )
    {
        // не удаляется
    }
}
