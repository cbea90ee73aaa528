package ru.seltevo.bgbilling.kernel.network.processor;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Задача обработки принятого пакета в рабочем потоке слушателя.
 *
 * @param <C> контекст рабочего потока
 */
public abstract class ProcessorRequest<C extends ThreadContext>
	extends WorkerTask<C>
{
	protected final ProcessorListener listener;
	protected final SocketAddress clientAddress;
	/** Время приёма пакета, мс. */
	protected final long millis;
	/** Данные пакета. */
	protected final ByteBuffer data;

	public ProcessorRequest( ProcessorListener listener, SocketAddress clientAddress, long millis, ByteBuffer data )
	{
		this.listener = listener;
		this.clientAddress = clientAddress;
		this.millis = millis;
		this.data = data;
	}

	public SocketAddress getClientAddress()
	{
		return clientAddress;
	}

	public long getMillis()
	{
		return millis;
	}

	/**
	 * Отправка ответа через слушателя.
	 */
	protected void send( SocketAddress address, ByteBuffer response )
		throws IOException
	{
		listener.send( address, response );
	}
}
