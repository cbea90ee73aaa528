package seltevo.billing.server.ext;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Фабрика задач обработки принятых UDP пакетов.
 */
public interface _ProcessorThreadFactory
{
	/**
	 * Задача обработки пакета; null - пакет пропускается.
	 *
	 * @param clientAddress адрес отправителя
	 * @param data данные пакета
	 */
	public Runnable createProcessingRunnable( SocketAddress clientAddress, ByteBuffer data );
}
