/*
 * Fills "{$name}" placeholders in a text. The constructor records each placeholder's name and
 * position. replaceFields and replaceString collect replacement strings by name, and getString
 * writes them into the buffer. Replacements are applied from the last placeholder to the first, so
 * a replacement of a different length does not shift positions still to be used. A placeholder
 * with no collected value stays in the text and is logged.
 */
package ru.seltevo.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Templater
{
    /**
     * Group 1 is the whole placeholder and group 2 is its name. The reluctant "+?" stops at the
     * first closing brace, so "{$a}{$b}" yields the names "a" and "b" rather than one name
     * "a}{$b".
     */
    private static Pattern VAR_PATTERN = Pattern.compile( "(\\{\\$(.+?)\\})" );

    private static Logger logger = LogManager.getLogger();

    private StringBuilder sb;
    private List<VarIdx> templateVarIdx = new ArrayList<VarIdx>();
    private Map<String, String> varToReplaces = new HashMap<String, String>();

    public Templater( String input )
    {
        sb = new StringBuilder( input );
        java.util.regex.Matcher m = VAR_PATTERN.matcher( input );
        while( m.find() )
        {
            if( m.groupCount() == 2 )
                templateVarIdx.add( new VarIdx( m.group( 2 ), m.start( 1 ), m.end( 1 ) ) );
        }
    }

    public Templater replaceFields( String varPrefix, Object object )
    {
        for( VarIdx varIdx : templateVarIdx )
        {
            String var = varIdx.var;
            if( var.startsWith( varPrefix ) )
            {
                // The rest of the name after the prefix is taken as a public no-argument method
                // name; prefix "user." with name "user.getLogin" calls getLogin() on the object.
                String methodName = var.substring( varPrefix.length() );
                try
                {
                    Method method = object.getClass().getMethod( methodName );
                    Object value = method.invoke( object );
                    // A null return makes toString throw, and the general catch below logs it, so
                    // that name gets no value.
                    varToReplaces.put( var, value.toString() );
                }
                catch( NoSuchMethodException e )
                {
                    logger.warn( "template error: unknown getter \"" + methodName + "\""
                            + " in object \"" + object.getClass() + "\" for key \"" + var + "\"" );
                }
                catch( Exception e )
                {
                    logger.warn( "template error: object \"" + object.getClass() + "\"; key \""
                            + var + "\";", e );
                }
            }
        }
        return this;
    }

    public Templater replaceString( String var, String string )
    {
        varToReplaces.put( var, string );
        return this;
    }

    public String getString()
    {
        // Sorting by start, descending: in "a{$x}b{$y}" the "{$y}" span 6..10 is replaced before
        // "{$x}" at 1..5, so the offsets of x stay valid.
        Collections.sort( templateVarIdx, new ReverseIdxPairComparator() );

        for( VarIdx varIdx : templateVarIdx )
        {
            String varName = varIdx.var;
            String replace = varToReplaces.get( varName );
            if( replace != null )
            {
                sb.replace( varIdx.start, varIdx.stop, replace );
            }
            else
            {
                logger.warn( "template error: unknown key \"" + varName + "\"" );
            }
        }

        return sb.toString();
    }

    private static class VarIdx
    {
        String var;
        int start;
        int stop;

        private VarIdx( String var, int start, int stop )
        {
            this.var = var;
            this.start = start;
            this.stop = stop;
        }
    }

    private static class ReverseIdxPairComparator implements Comparator<VarIdx>
    {
        @Override
        public int compare( VarIdx idxPair1, VarIdx idxPair2 )
        {
            int first = idxPair1.start;
            int second = idxPair2.start;
            return first != second ? ( first < second ? 1 : -1 ) : 0;
        }
    }
}
