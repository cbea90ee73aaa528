package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.common.model.Idable;

/**
 * Обработчик DHCP пакета: разбор, вызов процессора, отправка ответа и запись лога соединения.
 *
 * @param <D> устройство (агент), через которое пришёл запрос
 */
public class DhcpListenerWorker<D extends Idable>
	extends ProcessorRequest<DhcpListenerWorkerContext>
{
	private static final Logger logger = LogManager.getLogger();

	protected final DhcpProcessor<D> processor;
	protected final int overloadLevel;

	/** Разобранный запрос. */
	public DhcpPacket request;

	/** Устройство, через которое пришёл запрос (определяет процессор). */
	public D device;

	/** Интерфейс (порт) устройства. */
	public int interfaceId;

	/** Код соединения (для лога соединений). */
	public long connectionId;

	private boolean connectionModified;

	private int[] requestPositions;
	private int[] responsePositions;

	public DhcpListenerWorker( DhcpListener listener, DhcpProcessor<D> processor, SocketAddress clientAddress, long millis, ByteBuffer data, int overloadLevel )
	{
		super( listener, clientAddress, millis, data );
		this.processor = processor;
		this.overloadLevel = overloadLevel;
	}

	public int getOverloadLevel()
	{
		return overloadLevel;
	}

	public boolean isConnectionModified()
	{
		return connectionModified;
	}

	public void setConnectionModified( boolean connectionModified )
	{
		this.connectionModified = connectionModified;
	}

	@Override
	protected void runImpl()
		throws Exception
	{
		// при перегрузке устаревшие запросы не обрабатываются - клиент повторит
		if( overloadLevel > 1 && System.currentTimeMillis() - millis > 3000 )
		{
			logger.warn( "Due to high load skip DHCP packet recieved > 3 sec ago." );
			return;
		}
		try
		{
			request = DhcpPacket.parse( data );
		}
		catch( IllegalArgumentException ex )
		{
			logger.warn( "Bad DHCP packet from " + clientAddress + ": " + ex.getMessage() );
			return;
		}
		if( logger.isDebugEnabled() )
		{
			logger.debug( "REQUEST: " + request );
		}
		processor.processRequest( this, clientAddress, request );

		if( requestPositions != null || responsePositions != null )
		{
			processor.writeLog( this, requestPositions != null ? requestPositions : new int[3], responsePositions != null ? responsePositions : new int[3],
				millis );
		}
	}

	/**
	 * Отправляет ответ: на адрес relay-агента (giaddr) порт 67, либо отправителю запроса.
	 */
	public void sendResponse( DhcpPacket response )
		throws IOException
	{
		SocketAddress address = clientAddress;
		if( request != null && ( request.giaddr[0] | request.giaddr[1] | request.giaddr[2] | request.giaddr[3] ) != 0 )
		{
			address = new InetSocketAddress( java.net.InetAddress.getByAddress( request.giaddr ), 67 );
		}
		sendResponse( response, address );
	}

	public void sendResponse( DhcpPacket response, SocketAddress address )
		throws IOException
	{
		ByteBuffer bb = ByteBuffer.allocate( 1500 );
		response.write( bb );
		bb.flip();
		if( logger.isDebugEnabled() )
		{
			logger.debug( "RESPONSE: " + response );
		}
		if( device != null && context != null && context.isDataLogEnabled() )
		{
			requestPositions = new int[3];
			context.writeRecord( device, requestPositions, data.duplicate(), millis );
			responsePositions = new int[3];
			context.writeRecord( device, responsePositions, bb.duplicate(), System.currentTimeMillis() );
		}
		send( address, bb );
	}
}
