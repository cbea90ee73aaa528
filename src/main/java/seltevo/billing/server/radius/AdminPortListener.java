/*
 * Serves a local TCP admin port for the RADIUS server. The listener thread accepts connections and
 * gives each one to a daemon AdminPortThread. That thread reads one command line, plus the
 * following lines for set_levels, and splits it into a command word and parameters. It passes them
 * to RadiusManager.executeCommand, writes the reply line by line and closes the socket. The
 * constructor binds the socket before it starts the thread, so accept never runs on an unbound
 * socket.
 */
package seltevo.billing.server.radius;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class AdminPortListener
extends Thread
{
    private Logger logger = LoggerFactory.getLogger( AdminPortListener.class );
    private RadiusManager manager;
    private int port = 0;
    private ServerSocket server;

    public AdminPortListener( RadiusSetup setup, int port, RadiusManager manager )
	{
        this.port = port;
        this.manager = manager;
		initSocket();
		start();
	}

    private void initSocket()
    {
        try
        {
            // The backlog is 50, and binding to the loopback address lets only processes on the
            // same host connect; if the bind fails, the whole process exits with status 0.
            server = new ServerSocket( this.port, 50, InetAddress.getLoopbackAddress() );
        }
        catch ( Exception ex )
        {
            logger.error( "Port " + this.port + " is busy!!! [" + ex.getMessage() + "]" );
            System.exit( 0 );
        }
    }

	private final class AdminPortThread extends Thread
	{
		private final Socket socket;
		private final BufferedReader br;
        private final PrintWriter out;

		/**
		 * The constructor opens both streams, marks the thread as a daemon and starts it, so
		 * callers need not keep a reference.
		 */
		public AdminPortThread( Socket socket )
		throws Exception
		{
			this.socket = socket;
			br = ServerUtils.getSocketIn( socket );
			out = ServerUtils.getSocketOut( socket );
			setDaemon( true );
			start();
		}

        private void doCommand( final String cmd )
        {
            String command = cmd;
            String params = "";
            // The line splits at its first space: "kill -nas x" gives command "kill" and params
            // "-nas x"; a line with no space is passed whole with empty params.
            int pos = cmd.indexOf( " " );
            if ( pos > 0 )
            {
                command = cmd.substring( 0, pos );
                params = cmd.substring( pos + 1, cmd.length() );
            }
            
            String result = manager.executeCommand( command, params );
            // StringTokenizer skips empty tokens, so blank lines in the result are not sent to the
            // client.
            StringTokenizer st = new StringTokenizer( result, "\n" );
            while ( st.hasMoreTokens() )
            {
                out.println( st.nextToken() );
            }
        }

		@Override
		public void run()
		{
			try
			{
                StringBuilder command = new StringBuilder();
                // If the client closes without sending a line, readLine returns null and the
                // command becomes the text "null".
                String line = br.readLine();
                command.append( line );
                command.append( "\n" );

                // set_levels is followed by lines up to a blank one
                if( "set_levels".equals( line ) )
                {
                    while (true)
                    {
                        line = br.readLine();
                        if( Utils.isBlankString( line ) )
                            break;
                        command.append( line );
                        command.append( "\n" );
                    }
                }

                // Trimming drops the trailing newline added above, so "stop" compares equal below.
                final String cmd = command.toString().trim();

                doCommand( cmd );
                socket.close();

                // The exit comes after the reply is written and the socket is closed, so the
                // client still receives "OK Stopping...".
                if(cmd.equals( "stop" ))System.exit( 0 );
            }catch(Exception ex)
            {
                logger.error( ex.getMessage() );
                ex.printStackTrace();
            }
        }
	}

    @Override
	public void run()
	{
        logger.info( "Starting AdminPortListener on " + this.port );

		// The accept loop never ends; an accept error is logged and the next connection is still
		// served.
		while(true)
		try
		{
            Socket socket = server.accept();
            new AdminPortThread( socket );
        }catch(Exception ex)
        {
            logger.error( ex.getMessage() );
            ex.printStackTrace();
        }

	}
}
