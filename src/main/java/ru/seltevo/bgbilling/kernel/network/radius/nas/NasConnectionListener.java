package ru.seltevo.bgbilling.kernel.network.radius.nas;

/**
 * Уведомления инспектора соединений NAS.
 */
public interface NasConnectionListener
{
	/** Соединение не удалось сбросить. */
	public void notKilled( NasConnection<?> con );

	/** Свойства соединения не удалось изменить (CoA). */
	public void notModified( NasConnection<?> con );
}
