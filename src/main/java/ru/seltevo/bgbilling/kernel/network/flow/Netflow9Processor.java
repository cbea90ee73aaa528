package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.ByteBuffer;

/**
 * Обработчик записей NetFlow v9.
 */
public interface Netflow9Processor
{
	/**
	 * Обработка одной записи данных.
	 *
	 * @param readBuffer буфер пакета
	 * @param offset смещение записи в буфере
	 * @param currentTime время получения пакета, мс
	 * @param template шаблон, описывающий поля записи
	 */
	public void process( ByteBuffer readBuffer, int offset, long currentTime, NetFlow9Template template )
		throws Exception;
}
