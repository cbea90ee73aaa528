package ru.seltevo.bgbilling.kernel.base.server.datalog;

/**
 * Лог данных в собственном формате: файл начинается с 4-байтной сигнатуры {@link #MAGIC}.
 */
public interface BGDataLog
{
	/**
	 * Сигнатура файла лога ("BGDL").
	 */
	public static final int MAGIC = 0x4247444C;
}
