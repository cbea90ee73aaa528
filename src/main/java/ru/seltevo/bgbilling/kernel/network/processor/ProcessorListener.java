package ru.seltevo.bgbilling.kernel.network.processor;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.ThreadContextFactory;

/**
 * Слушатель пакетов: создаёт контексты рабочих потоков и задачи обработки пакетов, отправляет
 * ответы.
 */
public interface ProcessorListener
	extends ThreadContextFactory<ThreadContext>
{
	/**
	 * Задача обработки пакета.
	 *
	 * @param overloadLevel уровень перегрузки очереди (0 - нет)
	 */
	public ProcessorRequest<?> newRequest( SocketAddress clientAddress, long millis, ByteBuffer data, int overloadLevel );

	/**
	 * Отправка ответа с порта слушателя.
	 */
	public void send( SocketAddress address, ByteBuffer response )
		throws IOException;
}
