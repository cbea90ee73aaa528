package ru.seltevo.bgbilling.kernel.wifi.common;

/**
 * Сессия клиента WiFi агента: адрес, логин, время начала и счётчики трафика.
 */
public class IpInfo
{
	private final int ip;
	private final long startDate;
	private final String login;
	private final String acctSessionId;
	private String passwd;

	private long inputBytes;
	private long outputBytes;
	/** Время последнего изменения счётчиков (или начала сессии), мс. */
	private long lastActivity;

	/**
	 * @param ip адрес клиента
	 * @param startDate начало сессии, мс
	 * @param login логин абонента
	 * @param acctSessionId идентификатор сессии учёта RADIUS
	 */
	public IpInfo( int ip, long startDate, String login, String acctSessionId )
	{
		this.ip = ip;
		this.startDate = startDate;
		this.login = login;
		this.acctSessionId = acctSessionId;
		this.lastActivity = startDate;
	}

	public int getIp()
	{
		return ip;
	}

	public long getStartDate()
	{
		return startDate;
	}

	public String getLogin()
	{
		return login;
	}

	public String getAcctSessionId()
	{
		return acctSessionId;
	}

	public String getPasswd()
	{
		return passwd;
	}

	public void setPasswd( String passwd )
	{
		this.passwd = passwd;
	}

	public synchronized long getInputBytes()
	{
		return inputBytes;
	}

	public synchronized long getOutputBytes()
	{
		return outputBytes;
	}

	public synchronized long getLastActivity()
	{
		return lastActivity;
	}

	/**
	 * Новые значения счётчиков; если они изменились, сессия считается активной на момент now.
	 */
	public synchronized void updateCounters( long inputBytes, long outputBytes, long now )
	{
		if( inputBytes != this.inputBytes || outputBytes != this.outputBytes )
		{
			lastActivity = now;
		}
		this.inputBytes = inputBytes;
		this.outputBytes = outputBytes;
	}

	@Override
	public String toString()
	{
		return WiFiUtil.getIp( ip ) + " " + login + " " + acctSessionId + " in=" + getInputBytes() + " out=" + getOutputBytes();
	}
}
