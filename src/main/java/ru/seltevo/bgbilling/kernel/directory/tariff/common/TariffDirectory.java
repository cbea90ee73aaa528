/*
 * Exposes a typed directory, fetched from a ClientContext, through the Directory interface, so the
 * rest of the client can look up titles and codes. init must run before any lookup, because it is
 * what sets the directory field used by every read method. The adapter is read-only: adding,
 * removing and renaming throw UnsupportedOperationException. Only the display name is held
 * locally.
 */
package ru.seltevo.bgbilling.kernel.directory.tariff.common;

import java.util.List;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class TariffDirectory<K extends IdTitle> implements Directory
{
    private final Class<K> directoryClass;
    private final String type;
    private String name = "";

    private ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory<K> directory;

    public TariffDirectory( Class<K> directoryClass, String type )
    {
        this.directoryClass = directoryClass;
        this.type = type;
    }

    @Override
    public void init( int moduleId )
        throws Exception
    {
        // A blank type or "kernel" forces module id 0, so the directory is fetched at kernel level
        // whatever id the caller passed.
        if( Utils.isBlankString( type ) || type.equals( "kernel" ) ) {
            moduleId = 0;
        }

        ClientContext context = new ClientContext( null, moduleId, 0, 0, "" );
        this.directory = context.getDirectory( directoryClass, moduleId );
    }

    @Override
    public String getValue( int code )
        throws Exception
    {
        K value = directory.get( code );

        // An unknown code gives null rather than an exception.
        return value != null ? value.getTitle() : null;
    }

    public K get( int id )
        throws Exception
    {
        return directory.get( id );
    }

    public List<K> list()
        throws Exception
    {
        return directory.list();
    }

    @Override
    public int addValue( String value )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeValue( int code )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameValue( int code, String newName )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IdTitle> getItems()
        throws Exception
    {
        // Raw cast from List<K> to List<IdTitle>, valid because K extends IdTitle; the list is
        // returned as the directory gives it, not copied here.
        return (List)directory.list();
    }

    @Override
    public int getCode( String value )
        throws Exception
    {
        // As in DefaultDirectory, an unknown name is mapped to -1.
        K result = directory.get( value );

        return result != null ? result.getId() : -1;
    }

    @Override
    public void setName( String value )
    {
        this.name = value;
    }

    @Override
    public String getName()
    {
        return name;
    }
}
