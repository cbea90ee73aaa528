/*
 * Base class for event scripts. It holds output and error print streams that the caller sets
 * before a script's print or error is used. doExternalScript runs an outside command and passes it
 * the event as JSON on standard input. It then reads the command's standard output and treats
 * every line starting with "R:" as a method call to make on the event. Failures are printed to the
 * error stream instead of being thrown.
 */
package ru.seltevo.bgbilling.kernel.script.server.dev;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.Utils;

public abstract class
    EventScriptBase<E extends Event>
    extends BGLogger
    implements EventScript<E>
{
    /**
     * Assigned only through setOutputStream; print, and therefore doExternalScript, dereference
     * it, so it must be set first.
     */
    protected PrintStream out;
    /**
     * Receives stack traces from doExternalScript as well as error() messages; must be set before
     * either runs.
     */
    protected PrintStream err;

    public void setOutputStream( PrintStream out )
    {
        this.out = out;
    }

    public void setErrorStream( PrintStream err )
    {
        this.err = err;
    }

    protected void print( Object message )
    {
        out.println( message );
    }

    protected void error( Object message )
    {
        err.println( message );
    }

    /**
     * command holds the program followed by its arguments. The method returns the command's whole
     * standard output decoded as UTF-8, or null if starting, writing or reading failed.
     */
    protected String doExternalScript( E event, List<String> command )
    {
        String result = null;
        try
        {
            ProcessBuilder processBuilder = new ProcessBuilder( command );
            // The child's stderr goes to this server process's own stderr, not to the err field,
            // so only stdout is captured and parsed.
            processBuilder.redirectError( ProcessBuilder.Redirect.INHERIT );
            Process process = processBuilder.start();
            // org.json builds the object from the event's public getters, so the command sees the
            // event as a property map.
            JSONObject eventJsonObject = new JSONObject( event );
            OutputStream outputStream = process.getOutputStream();
            outputStream.write( eventJsonObject.toString().getBytes( "UTF-8" ) );
            // закрываем ввод, чтобы внешняя команда получила конец данных
            outputStream.close();

            ByteArrayOutputStream processOutputStream = new ByteArrayOutputStream();
            // Whatever this step collects into the buffer is what gets decoded and parsed below.
            Utils.flush( process.getInputStream(), processOutputStream );
            result = new String( processOutputStream.toByteArray(), "UTF-8" );
        }
        catch( Exception ex )
        {
            // Any failure above leaves result null, so the reply parsing below is skipped
            // entirely.
            ex.printStackTrace( err );
        }

        // Printed even when null, as "result = null".
        print( "result = " + result );

        if( result != null )
        {
            // обрабатываем возвращенное от внешней команды
            for( String line : result.split( "\n" ) )
            {
                // A reply line has the form "R:" plus a method name and its arguments, separated
                // by tabs. For example, "R:setAmount\t12.50" gives tokens ["setAmount", "12.50"]
                // and calls a one-parameter public setAmount with new BigDecimal("12.50").
                if( line.startsWith( "R:" ) )
                {
                    try
                    {
                        String[] tokens = line.substring( 2 ).split( "\t" );
                        // getMethods includes inherited public methods, and its order is
                        // unspecified. The first method matching both name and argument count is
                        // invoked, and the break stops the search.
                        for( Method method : event.getClass().getMethods() )
                        {
                            // The token count minus the method name must equal the parameter
                            // count. Here only the count is compared; parameter types are not.
                            if( method.getName().equals( tokens[0] ) && method.getParameterCount() == tokens.length - 1 )
                            {
                                int index = 1;
                                List<Object> args = new ArrayList<>();
                                for( Parameter parameter : method.getParameters() )
                                {
                                    Class<?> clazz = parameter.getType();
                                    // Only String, int and BigDecimal parameters get a converted
                                    // value. For any other type nothing is added, so args ends up
                                    // shorter than the parameter list and invoke throws, which the
                                    // catch below reports.
                                    if( clazz.equals( String.class ) )
                                        args.add( String.valueOf( tokens[index] ) );
                                    else if( clazz.equals( int.class ) )
                                        args.add( Integer.valueOf( Integer.parseInt( tokens[index] ) ) );
                                    else if( clazz.equals( BigDecimal.class ) )
                                        args.add( new BigDecimal( tokens[index] ) );
                                    // index moves one token per parameter, keeping tokens and
                                    // parameters aligned.
                                    index++;
                                }
                                method.invoke( event, args.toArray() );
                                break;
                            }
                        }
                    }
                    catch( Exception ex )
                    {
                        // A bad line, such as non-numeric text for an int, is reported, and the
                        // loop goes on to the next line.
                        ex.printStackTrace( err );
                    }
                }
            }
        }

        // The raw output is returned even after R: lines have been applied, so callers can inspect
        // anything else the command printed.
        return result;
    }
}
