package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Действие HTTP запроса (элемент action): маска параметров запроса вида
 * "module=contract&amp;action=ContractInfo". Значения маски - регулярные выражения, которым должно
 * целиком соответствовать значение параметра запроса.
 */
public class HttpAction
    extends ModuleAction
{
    private final List<String> names = new ArrayList<String>();
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public HttpAction( Element element )
    {
        super( element.getAttribute( "id" ), element.getAttribute( "title" ) );
        for( String pair : element.getAttribute( "mask" ).split( "&" ) )
        {
            int pos = pair.indexOf( '=' );
            if( pos > 0 )
            {
                names.add( pair.substring( 0, pos ).trim() );
                patterns.add( Pattern.compile( pair.substring( pos + 1 ).trim() ) );
            }
        }
    }

    /**
     * Подходит ли запрос под маску действия (пустая маска не подходит ни под что).
     */
    public boolean matches( Map<String, String> params )
    {
        if( names.isEmpty() )
        {
            return false;
        }
        for( int i = 0; i < names.size(); i++ )
        {
            String value = params.get( names.get( i ) );
            if( value == null || !patterns.get( i ).matcher( value ).matches() )
            {
                return false;
            }
        }
        return true;
    }
}
