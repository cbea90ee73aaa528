package ru.seltevo.common.worker;

/**
 * Контекст, который выполняет добавленные действия при своей фиксации.
 */
public interface CommitableHandler
{
	/**
	 * Добавляет действие, выполняемое после успешной фиксации.
	 */
	public void addCommitable( Commitable commitable );
}
