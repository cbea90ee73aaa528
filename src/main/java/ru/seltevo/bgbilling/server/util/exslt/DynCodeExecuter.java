/*
 * Runs a method of a dynamic-code class by name for XSLT callers. An instance of the class is made
 * through DynamicClassManager, and a pooled connection is held for the whole call. The method name
 * "execute" goes straight to the DynCodeXslt interface with the Setup and the connection. Any
 * other name is found by reflection, and numeric arguments that arrive as Double are converted to
 * the method's parameter types. The fixed-arity overloads pack their arguments into an array and
 * call the main method.
 */
package ru.seltevo.bgbilling.server.util.exslt;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.script.server.dev.DynCodeXslt;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class DynCodeExecuter
{

    private static final Logger logger = LogManager.getLogger();

    public Object execute( String className, String methodName, Object[] args )
        throws BGException
    {
        // Null here, or a blank methodName, makes the call return null without opening a
        // connection.
        DynCodeXslt script = DynamicClassManager.getInstance().newInstance( DynCodeXslt.class, className );
        if( script != null && !Utils.isBlankString( methodName ) )
        {
            Object result = null;
            try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
            {
                if( methodName.equals( "execute" ) )
                {
                    result = script.execute( Setup.getSetup(), con, args );
                }
                else
                {
                    // Only methods declared on the class itself are searched, not inherited ones,
                    // and the first one whose name and parameter count match is used. A null args
                    // array counts as zero arguments.
                    List<Method> methods = Arrays.asList( script.getClass().getDeclaredMethods() );
                    for( Method method : methods )
                    {
                        if( method.getName().equals( methodName ) && method.getParameterCount() == ( args == null ? 0 : args.length ) )
                        {
                            Class<?>[] parameterTypes = method.getParameterTypes();
                            for( int i = 0; i < method.getParameterCount(); i++ )
                            {
                                // числовые аргументы приходят как Double, приводим их к типам параметров метода
                                if( Integer.class.isAssignableFrom( parameterTypes[i] ) )
                                {
                                    args[i] = ( ( Double )args[i] ).intValue();
                                }
                                else if( Double.class.isAssignableFrom( parameterTypes[i] ) )
                                {
                                    args[i] = ( Double )args[i];
                                }
                                else if( String.class.isAssignableFrom( parameterTypes[i] ) )
                                {
                                    args[i] = args[i].toString();
                                }
                            }
                            // The call goes to a new instance made with the class's no-argument
                            // constructor, not to script, and the connection is not passed on this
                            // path.
                            result = method.invoke( DynamicClassManager.getInstance().loadClass( className ).getConstructor().newInstance(), args );
                            break;
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // Every failure, including a missing method name, ends with null returned after
                // this log entry.
                logger.error( "error execute dyncode " + className + ":" + methodName, e );
            }
            return result;
        }
        else
        {

            return null;
        }
    }

    public Object execute( String className, String methodName, Object args1 )
        throws BGException
    {
        // Even a null argument becomes a one-element array here, so the method is matched with one
        // parameter.
        return execute( className, methodName, new Object[] { args1 } );
    }

    public Object execute( String className, String methodName, Object args1, Object args2 )
        throws BGException
    {
        return execute( className, methodName, new Object[] { args1, args2 } );
    }

    public Object execute( String className, String methodName, Object args1, Object args2, Object args3 )
        throws BGException
    {
        return execute( className, methodName, new Object[] { args1, args2, args3 } );
    }

    public Object execute( String className, String methodName, Object args1, Object args2, Object args3, Object args4 )
        throws BGException
    {
        return execute( className, methodName, new Object[] { args1, args2, args3, args4 } );
    }

    public Object execute( String className, String methodName, Object args1, Object args2, Object args3, Object args4, Object args5 )
        throws BGException
    {
        return execute( className, methodName, new Object[] { args1, args2, args3, args4, args5 } );
    }

    public Object execute( String className, String methodName, Object args1, Object args2, Object args3, Object args4, Object args5, Object args6 )
        throws BGException
    {
        return execute( className, methodName, new Object[] { args1, args2, args3, args4, args5, args6 } );
    }

}
