/*
 * Listens for admin TCP connections on a fixed port. The constructor binds the server socket at
 * once and exits the JVM if the port cannot be bound. run then accepts clients forever and passes
 * each socket with the logger to the supplied factory, which decides how a handler is started.
 * ExtAdminSocketThread is a base handler that captures the socket's streams when it is created.
 */
package seltevo.billing.server.ext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class ExtAdminSocketListener
    extends Thread
{
    protected final Logger log;
    protected final int port;

    protected final ExtSetup setup;
    protected final ExtAdminSocketThreadFactory factory;
    protected ServerSocket server;

    public static class ExtAdminSocketThread
        extends Thread
    {
        protected final InputStream in;
        protected final OutputStream out;
        protected final Socket socket;
        protected final Logger log;

        /**
         * Both streams are taken in the constructor, so a socket that cannot supply them fails
         * here with IOException before any thread exists.
         */
        public ExtAdminSocketThread( final Socket socket, final Logger log )
            throws IOException
        {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
            this.log = log;
        }

        public InputStream getIn()
        {
            return in;
        }

        public OutputStream getOut()
        {
            return out;
        }

        public Socket getSocket()
        {
            return socket;
        }
    }

    public interface ExtAdminSocketThreadFactory
    {
        void startNewAdminSocketThread( Socket socket, Logger log );
    }

    public ExtAdminSocketListener( final Logger log, final int port, final ExtSetup setup, final ExtAdminSocketThreadFactory factory )
    {
        this.log = log;
        this.port = port;

        this.setup = setup;
        this.factory = factory;

        // Binding happens in the constructor, so the port is taken before run is started.
        initSocket();
        log.info( "AdminSocketListener on port=" + port + " init ok." );
    }

    protected void initSocket()
    {
        try
        {
            server = new ServerSocket( port );
        }
        catch( Exception ex )
        {
            // A port that cannot be bound is logged and ends the whole JVM with exit status 0.
            BGLogger.error( "Port " + port + " is busy!!!", ex );
            System.exit( 0 );
        }
    }

    @Override
    public void run()
    {
        log.info( "AdminSocketListener listen." );

        // The loop has no exit condition; a failed accept or factory call is logged and the next
        // connection is awaited.
        do
        {
            try
            {
                // accept blocks until a client connects, and the factory call runs on this thread,
                // so a slow factory delays the next accept.
                factory.startNewAdminSocketThread( server.accept(), log );
            }
            catch( Exception ex )
            {
                BGLogger.error( ex );
            }
        }
        while( true );
    }
}
