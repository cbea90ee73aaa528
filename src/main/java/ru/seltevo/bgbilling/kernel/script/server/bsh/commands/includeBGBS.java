/*
 * Resolves a "bgbs" URI to script source stored in the database and evaluates it inside the
 * calling BeanShell interpreter. The URI host selects the source kind: a script library looked up
 * by name, or a function looked up by numeric id. The first path segment after the leading slash
 * is the key. Each branch borrows a pooled connection and returns it in a finally block, even when
 * the lookup or the evaluation throws. A URI with another scheme, an unrecognised host or no path
 * segment is silently ignored.
 */
package ru.seltevo.bgbilling.kernel.script.server.bsh.commands;

import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import bsh.CallStack;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.UtilEvalError;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

// Подключение в BeanShell кода по URI вида:
// bgbs://ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary/<имя библиотеки>
// bgbs://seltevo.billing.server.script.bean.Function/<id функции>
public class includeBGBS
{
    /**
     * The URI path begins with a slash, so splitting "/mylib" gives ["", "mylib"]: element 0 is
     * always empty and element 1 holds the key.
     */
    private final static Pattern slashPattern = Pattern.compile( "/" );

    /**
     * Arguments follow the BeanShell command form: the interpreter, its call stack and the URI
     * text. Loaded code is evaluated into env, so whatever it defines becomes visible to the
     * including script.
     */
    public static void invoke( Interpreter env, CallStack callstack, String uriString ) throws URISyntaxException, UtilEvalError, EvalError, BGException, SQLException
    {
        // Malformed URI text throws URISyntaxException here, before any connection is taken.
        URI uri = new URI( uriString );
        if( "bgbs".equals( uri.getScheme() ) )
        {
            // вызов из бибилиотеки
            if( "ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary".equals( uri.getHost() ) )
            {
                String[] path = slashPattern.split( uri.getPath() );
                // An empty path or a bare "/" yields fewer than two elements, so nothing is
                // loaded. Extra segments such as "/a/b" are ignored, and only "a" is used.
                if( path.length > 1 )
                {
                    Setup setup = Setup.getSetup();
                    // The connection is obtained outside the try, so the finally only runs once a
                    // connection actually exists.
                    Connection con = setup.getDBConnectionFromPool();
                    try
                    {
                        ScriptLibrary library = new ScriptLibraryManager( con ).getByName( path[1] );
                        // A missing library is reported by name instead of evaluating nothing.
                        if( library == null )
                        {
                            throw new BGException( "Script library with name \"" + path[1] + "\" not found!" );
                        }

                        // The library text is evaluated in env's own namespace, and
                        // library.toString() is passed as the source name that BeanShell shows in
                        // error messages.
                        env.eval( new StringReader( library.getScript() ), env.getNameSpace(), library.toString() );
                    }
                    finally
                    {
                        // Runs on success, on the not-found exception and on evaluation errors
                        // alike.
                        ServerUtils.closeConnection( con );
                    }
                }
            }

            // вызов из функции
            else if( "seltevo.billing.server.script.bean.Function".equals( uri.getHost() ) )
            {
                String[] path = slashPattern.split( uri.getPath() );
                if( path.length > 1 )
                {
                    int functionId = Utils.parseInt( path[1] );
                    Setup setup = Setup.getSetup();
                    Connection con = setup.getDBConnectionFromPool();
                    try
                    {
                        Function function = new FunctionManager( con ).getFunctionById( functionId );
                        // Unlike the library branch, this uses the single-string eval with no
                        // explicit namespace or source name.
                        env.eval( function.getScript() );
                    }
                    finally
                    {
                        ServerUtils.closeConnection( con );
                    }
                }
            }
        }
    }

    /**
     * Prints each part of a sample URI, showing that the class name lands in the host, "/1" in the
     * path and "ss" only in the query.
     */
    public static void main( String[] argv ) throws URISyntaxException
    {
        URI uri = new URI( "bgbs://seltevo.billing.server.script.bean.Function/1?ss" );
        System.out.println( uri.getScheme() ); // => bgbs
        System.out.println( uri.getSchemeSpecificPart() ); // => //seltevo.billing.server.script.bean.Function/1?ss
        System.out.println( uri.getHost() ); // => seltevo.billing.server.script.bean.Function
        System.out.println( uri.getPath() ); // => /1
        System.out.println( uri.getFragment() ); // => null
        System.out.println( uri.getQuery() ); // => ss
    }
}
