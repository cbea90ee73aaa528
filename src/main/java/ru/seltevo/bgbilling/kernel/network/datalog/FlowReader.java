package ru.seltevo.bgbilling.kernel.network.datalog;

import java.nio.ByteBuffer;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLogReader;

/**
 * Читатель лога потоков: каждая порция - одна запись лога (пакет/снимок), готовая к чтению.
 */
public interface FlowReader
	extends DataLogReader<ByteBuffer>
{
	/**
	 * Время получения текущей (последней прочитанной) записи, мс.
	 */
	public long getRecordTime();
}
