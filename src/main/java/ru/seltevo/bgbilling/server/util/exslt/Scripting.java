/*
 * Calls a method of a named script library for XSLT callers and logs a deprecation warning on
 * every call. A pooled connection is placed in a ThreadLocal for the length of the call, so script
 * code on the same thread can read it. The connection is cleared and closed afterwards, whether
 * the call succeeds or fails. The overloads pack their arguments into an array for the main
 * method.
 */
package ru.seltevo.bgbilling.server.util.exslt;

import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class Scripting
{
    /**
     * Holds a value only while invoke runs on that thread, and is null at any other time.
     */
    public static final ThreadLocal<Connection> threadConnection = new ThreadLocal<>();

    public Object invoke( String library, String method, Object[] args )
        throws Exception
    {
        LogManager.getLogger().warn( "Scripting-xslt-bgbs deprecated, use DynCodeExecuter" );
        Object result = null;
        Connection con = null;
        try
        {
            // Taken before the library lookup, so even a missing library borrows a connection and
            // then returns it in the finally block.
            con = Setup.getSetup().getDBConnectionFromPool();
            threadConnection.set( con );
            ScriptInstance script = ScriptMachineManager.getManager().getScriptForLibrary( library );
            if( script != null )
            {
                result = script.invoke( method, args );
            }
            else
                throw new Exception( "Library \"" + library + "\" error or not found" );
        }
        finally
        {
            // Removed before the connection is closed, so no thread keeps a closed connection in
            // the ThreadLocal.
            threadConnection.remove();
            ServerUtils.closeConnection( con );
        }
        return result;
    }

    public Object invoke( String library, String method, String input )
        throws Exception
    {
        // A String argument chooses this overload, and it behaves the same as the one-Object
        // overload.
        return invoke( library, method, new Object[] { input } );
    }

    public Object invoke( String library, String method )
        throws Exception
    {
        // Calls the script method with an empty argument array, not with null.
        return invoke( library, method, new Object[] {} );
    }

    public Object invoke( String library, String method, Object arg1 )
        throws Exception
    {
        return invoke( library, method, new Object[] { arg1 } );
    }

    public Object invoke( String library, String method, Object arg1, Object arg2 )
        throws Exception
    {
        return invoke( library, method, new Object[] { arg1, arg2 } );
    }

    public Object invoke( String library, String method, Object arg1, Object arg2, Object arg3 )
        throws Exception
    {
        return invoke( library, method, new Object[] { arg1, arg2, arg3 } );
    }

    public Object invoke( String library, String method, Object arg1, Object arg2, Object arg3, Object arg4 )
        throws Exception
    {
        return invoke( library, method, new Object[] { arg1, arg2, arg3, arg4 } );
    }

    public Object invoke( String library, String method, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5 )
        throws Exception
    {
        return invoke( library, method, new Object[] { arg1, arg2, arg3, arg4, arg5 } );
    }
}
