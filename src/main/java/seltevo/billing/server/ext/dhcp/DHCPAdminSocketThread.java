/*
 * Runs each accepted admin connection on its own thread, which passes itself to the shared
 * DHCPProcessor's adminCommand and then closes the socket if the processor left it open.
 * newFactory binds one processor into the factory that the admin listener calls for each
 * connection.
 */
package seltevo.billing.server.ext.dhcp;

import seltevo.billing.server.ext.ExtAdminSocketListener;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class DHCPAdminSocketThread extends ExtAdminSocketListener.ExtAdminSocketThread
{
	private final DHCPProcessor processor;
	
	public static ExtAdminSocketListener.ExtAdminSocketThreadFactory newFactory( final DHCPProcessor processor )
	{
		return new ExtAdminSocketListener.ExtAdminSocketThreadFactory()
		{
			@Override
			public void startNewAdminSocketThread( final Socket socket, final Logger log )
			{
				try
				{
					// If the base constructor throws IOException, the error is logged and the
					// connection gets no thread.
					DHCPAdminSocketThread thread = new DHCPAdminSocketThread( socket, log, processor );
					thread.start();
				}
				catch( IOException ex )
				{
					BGLogger.error( ex );
			}
			}
		};
	}
	
	/**
	 * Creates a thread for processing the admin command
	 */
	public DHCPAdminSocketThread( Socket socket, Logger log, final DHCPProcessor processor )
		throws IOException
	{
		super( socket, log );
		this.processor = processor;
	}
	
	@Override
	public void run()
	{
		try
		{
			processor.adminCommand( this );
			// The processor may close the socket itself, so it is closed here only if still open.
			if( !socket.isClosed() )
			{
				socket.close();
			}
		}
		catch( Exception ex )
		{
			BGLogger.error( ex );
		}
	}
}
