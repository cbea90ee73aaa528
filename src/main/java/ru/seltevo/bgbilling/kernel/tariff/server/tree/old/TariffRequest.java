package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import java.util.HashMap;
import java.util.Map;

/**
 * Запрос к дереву тарифа старого образца: параметры запроса, параметры ответа, заполняемые
 * узлами, признак того, что запрос принят узлом, и ошибки.
 */
public class TariffRequest
{
    private final Map<String, Object> requestParams = new HashMap<>();
    private final Map<String, Object> responseParams = new HashMap<>();
    private boolean accepted = false;
    private StringBuilder errors;

    public Object getRequestParam( String name )
    {
        return requestParams.get( name );
    }

    public void setRequestParam( String name, Object value )
    {
        requestParams.put( name, value );
    }

    public Object getResponseParam( String name )
    {
        return responseParams.get( name );
    }

    public void setResponseParam( String name, Object value )
    {
        responseParams.put( name, value );
    }

    public Object dropResponseParam( String name )
    {
        return responseParams.remove( name );
    }

    public boolean wasAccepted()
    {
        return accepted;
    }

    public void setAccepted( boolean accepted )
    {
        this.accepted = accepted;
    }

    public void addError( String error )
    {
        if( errors == null )
        {
            errors = new StringBuilder();
        }
        else
        {
            errors.append( "; " );
        }
        errors.append( error );
    }

    /**
     * Ошибки через "; " или пустая строка.
     */
    public String getErrors()
    {
        return errors == null ? "" : errors.toString();
    }
}
