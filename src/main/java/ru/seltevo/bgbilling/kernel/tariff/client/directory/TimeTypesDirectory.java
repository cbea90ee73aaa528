package ru.seltevo.bgbilling.kernel.tariff.client.directory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.tariff.client.DefaultDirectory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Cправочник типов времени (Справочники договоров → "Типы времени").
 */
public class TimeTypesDirectory
    extends DefaultDirectory
{
    @Override
    protected void loadDir( int mid )
    {
        Request req = new Request().setModule( "tariff" ).setAction( "TimeTypeList" );
        Document doc = getDoc( req );
        if( doc != null )
        {
            for( Element e : XMLUtils.selectElements( doc, "//list/item" ) )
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
