package ru.seltevo.common.worker;

/**
 * Действие (или контекст), фиксируемое после успешного завершения работы.
 */
public interface Commitable
{
	public void commit()
		throws Exception;
}
