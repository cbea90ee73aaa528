package ru.seltevo.bgbilling.kernel.network.radius.nas;

import ru.seltevo.bgbilling.kernel.network.radius.AccountingSession;

/**
 * Соединение пользователя на NAS (по аккаунтингу): сессия, состояние, отметка последнего
 * обновления и признак запрошенного сброса.
 *
 * @param <S> сессия аккаунтинга
 */
public class NasConnection<S extends AccountingSession>
{
	public enum Status
	{
		/** Соединение активно. */
		working,
		/** Соединение приостановлено. */
		suspended,
		/** Соединение закрыто. */
		stopped
	}

	public final S session;

	/** Порт NAS (NAS-Port/NAS-Port-Id). */
	protected final String nasPort;

	/** Acct-Session-Id. */
	protected final String acctSessionId;

	/** Время последнего обновления (мс). */
	public volatile long lastUpdate;

	protected volatile Status status = Status.working;

	private volatile boolean kill = false;

	public NasConnection( S session, String nasPort, String acctSessionId )
	{
		this.session = session;
		this.nasPort = nasPort;
		this.acctSessionId = acctSessionId;
		this.lastUpdate = System.currentTimeMillis();
	}

	public String getNasPort()
	{
		return nasPort;
	}

	public String getAcctSessionId()
	{
		return acctSessionId;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus( Status status )
	{
		this.status = status;
	}

	/** Запрошен сброс соединения. */
	public boolean isKill()
	{
		return kill;
	}

	public void kill()
	{
		this.kill = true;
	}

	/** Сброс не удался - признак снимается. */
	public void notKill()
	{
		this.kill = false;
	}

	@Override
	public String toString()
	{
		return "NasConnection [port=" + nasPort + "; acctSessionId=" + acctSessionId + "; status=" + status + "; session=" + session + "]";
	}
}
