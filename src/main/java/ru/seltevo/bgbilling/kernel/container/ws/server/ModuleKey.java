package ru.seltevo.bgbilling.kernel.container.ws.server;

import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

/**
 * Ключ сервиса по пути запроса: модуль (пакет), код экземпляра модуля и имя сервиса.
 */
public final class ModuleKey
{
    private static final Pattern patternSlash = Pattern.compile( "/" );

    public final String module;
    public final int moduleId;
    public final String service;

    public ModuleKey( String module, int moduleId, String service )
    {
        this.module = module;
        this.moduleId = moduleId;
        this.service = service;
    }

    /**
     * Разбор пути вида /module/[mid/]service, например "/m/5/S" - модуль m, код 5, сервис S,
     * "/m/S" - код 0. Более короткий путь - null.
     */
    public static ModuleKey getModuleKey( String path )
    {
        if( path == null )
        {
            return null;
        }
        String[] params = patternSlash.split( path );
        if( params.length >= 4 )
        {
            return new ModuleKey( params[1], Utils.parseInt( params[2] ), params[3] );
        }
        else if( params.length >= 3 )
        {
            return new ModuleKey( params[1], 0, params[2] );
        }
        return null;
    }

    @Override
    public int hashCode()
    {
        int result = 31 + moduleId;
        result = 31 * result + ( module == null ? 0 : module.hashCode() );
        result = 31 * result + ( service == null ? 0 : service.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof ModuleKey ) )
        {
            return false;
        }
        ModuleKey other = (ModuleKey)obj;
        return moduleId == other.moduleId && java.util.Objects.equals( module, other.module ) && java.util.Objects.equals( service, other.service );
    }

    @Override
    public String toString()
    {
        return module + "/" + moduleId + "/" + service;
    }
}
