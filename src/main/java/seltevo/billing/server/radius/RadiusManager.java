/*
 * Holds both ends of the admin protocol. The static methods run in a separate client process.
 * parseParams prints help or joins the arguments into one line, sends it to the local admin port
 * and prints every reply line until the server closes the connection. executeCommand runs inside
 * the server and is called by AdminPortListener for each connection. It answers a fixed set of
 * built-in commands itself and passes any other command to the processor, keeping "UNKNOWN
 * COMMAND!" when the processor returns null.
 */
package seltevo.billing.server.radius;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;

public class RadiusManager
{
    private Radius radius;
    private RadiusSetup setup;

    public RadiusManager( RadiusSetup setup, Radius radius )
	{
        this.radius = radius;
        this.setup = setup;
	}

	public static void sendCommand( String[] args )
	{
		Socket socket = null;
		try
		{
            StringBuffer command = new StringBuffer();
            // The arguments are joined with spaces and the trailing space is trimmed below:
            // {"kill", "-nas", "x"} becomes "kill -nas x".
            for( int i = 0; i < args.length; i++ )
            {
                command.append( args[i] + " " );
            }

            DefaultServerSetup sd = new DefaultServerSetup( "radius" );
            // The port comes from the "radius" setup with the same 1899 default the server uses.
            int adm_port = sd.getInt( "admin.port", 1899 );
            socket = new Socket( InetAddress.getByName( "127.0.0.1" ), adm_port );
            final PrintWriter out = new PrintWriter( socket.getOutputStream(), true );
            BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );

            final String trimCommand = command.toString().trim();
            out.println( trimCommand );

            String line = null;
            // Reads until the server closes the socket, which AdminPortListener does after writing
            // the whole reply.
            while( ( line = in.readLine() ) != null )
            {
                System.out.println( line );
            }
		}
		catch( Exception ex )
		{
			// A failure such as a refused connection is printed, not thrown, so the client process
			// ends normally.
			System.out.println( "Error: " + ex.getLocalizedMessage() );
		}finally
        {
            try
            {
                // If the Socket constructor failed, socket is null here and the resulting
                // exception is swallowed by the empty catch.
                socket.close();
            }
            catch( Exception e )
            {
            }
        }
	}

    public static void showHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "\nUsage: [start|stop|help|status|ps|kill|flush_script_cache|sysvar|javavar|conpool]" );
        sb.append( "\nParametrs:" );
        sb.append( "\n\t help|?                      - show this help" );
        sb.append( "\n\t start                       - starting RADIUS server" );
        sb.append( "\n\t stop                        - stopping RADIUS server" );
        sb.append( "\n\t status                      - current RADIUS status" );
        sb.append( "\n\t sysvar                      - show system variables" );
        sb.append( "\n\t javavar                     - show java properties" );
        sb.append( "\n\t conpool                     - show connection pool trace, need option db.trace=1 in radius.properties" );
        sb.append( "\n\nExample: radius.sh start" );
        sb.append( "\n\nExample: radius.sh kill -nas supernas.example -login 11" );
        System.out.println( sb.toString() );
    }

    public static void parseParams( String[] args )
    {
        // Only the first argument is checked for help; "start" never gets here because main
        // handles it.
        if( args[0].equals( "help" ) || args[0].equals( "?" ) )
        {
            showHelp();
        }
        else
        {
            sendCommand( args );
        }
    }

    public String executeCommand( String command, String params )
    {
        String result = "UNKNOWN COMMAND!";
        if( command.equals( "stop" ) )
        {
            // "stop" only produces the reply text; AdminPortListener exits the process after the
            // reply is sent.
            result = "OK Stopping...";
        }
        else if( command.equals( "gc" ) )
        {
            result = "OK GarbageCollector forsed..";
            System.gc();
        }
        else if( command.equals( "enable_radius_log" ) )
        {
            result = "OK RADIUS log enable...";
            // The flag is static, so the change applies to all RADIUS logging in the process until
            // toggled back.
            RadiusUtils.logEnable = true;
        }
        else if( command.equals( "disable_radius_log" ) )
        {
            result = "OK RADIUS log disable...";
            RadiusUtils.logEnable = false;
        }
        else if( command.equals( "status" ) )
        {
            // Status text is produced entirely by the processor.
            result = radius.getProcessor().getStatus();
        }
        else if( command.equals( "conpool" ) )
        {
            result = setup.getPoolStackTrace();
        }
        else if( command.equals( "sysvar" ) )
        {
            result = Utils.getSystemVariables();
        }
        else if( command.equals( "javavar" ) )
        {
            result = Utils.getJavaProperties();
        }
        else
        {
            // A null result means the processor did not handle the command, so the unknown-command
            // text is kept.
            String cmdResult = radius.getProcessor().executeCommand( command, params );
            if( cmdResult != null )
            {
                result = cmdResult;
            }
        }
        return result;
    }

}
