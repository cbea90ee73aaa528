package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.Closeable;
import java.io.IOException;

/**
 * Последовательное чтение лога данных порциями.
 *
 * @param <C> порция данных
 */
public interface DataLogReader<C>
	extends Closeable
{
	/**
	 * Следующая порция данных или null, если данных больше нет.
	 */
	public C readChunk()
		throws IOException;
}
