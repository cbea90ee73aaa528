package ru.seltevo.bgbilling.kernel.base.server.datalog;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * Открытый для чтения файл лога данных.
 *
 * @param <R> читатель лога
 */
public interface ReadableDataLog<R extends DataLogReader<?>>
	extends Closeable
{
	/**
	 * Читатель лога; params - параметры чтения (зависят от формата, может быть null).
	 */
	public R newReader( Map<String, Object> params )
		throws IOException;
}
