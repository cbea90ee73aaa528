package seltevo.billing.server.ext.dhcp;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Задача обработки одного DHCP запроса в пуле потоков.
 */
public class DHCPRequestThread
	implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger( DHCPRequestThread.class );

	private final DHCPProcessor processor;
	private final InetSocketAddress requestAddress;
	private final DHCPPacket request;

	public DHCPRequestThread( DHCPProcessor processor, InetSocketAddress requestAddress, DHCPPacket request )
	{
		this.processor = processor;
		this.requestAddress = requestAddress;
		this.request = request;
	}

	@Override
	public void run()
	{
		try
		{
			processor.processRequest( requestAddress, request );
		}
		catch( Exception ex )
		{
			log.error( "Error processing DHCP request from " + requestAddress, ex );
		}
	}
}
