package ru.seltevo.bgbilling.kernel.log.common.bean;

import java.util.Date;

/**
 * Запись журнала соединений: приложение, устройство и порт, соединение, время, сессия, тип
 * записи (1 - запрос RADIUS, 2 - учёт RADIUS, 5 - DHCP) и координаты запроса и ответа в логе
 * данных (код лога, блок, позиция).
 */
public class ConnectionLogEntry
{
	/** Записывать ли координаты запросов в журнал соединений. */
	public static volatile boolean coordEnable = true;

	private int id;
	private int applicationId;
	private int deviceId;
	private int devicePort;
	private long connectionId;
	private Date time;
	private String acctSessId;
	private int logType;
	private int requestDataLogId;
	private int requestChunkId;
	private int requestPosition;
	private int responseDataLogId;
	private int responseChunkId;
	private int responsePosition;
	private String identifier;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId( int applicationId )
	{
		this.applicationId = applicationId;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId( int deviceId )
	{
		this.deviceId = deviceId;
	}

	public int getDevicePort()
	{
		return devicePort;
	}

	public void setDevicePort( int devicePort )
	{
		this.devicePort = devicePort;
	}

	public long getConnectionId()
	{
		return connectionId;
	}

	public void setConnectionId( long connectionId )
	{
		this.connectionId = connectionId;
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime( Date time )
	{
		this.time = time;
	}

	public String getAcctSessId()
	{
		return acctSessId;
	}

	public void setAcctSessId( String acctSessId )
	{
		this.acctSessId = acctSessId;
	}

	public int getLogType()
	{
		return logType;
	}

	public void setLogType( int logType )
	{
		this.logType = logType;
	}

	public int getRequestDataLogId()
	{
		return requestDataLogId;
	}

	public void setRequestDataLogId( int requestDataLogId )
	{
		this.requestDataLogId = requestDataLogId;
	}

	public int getRequestChunkId()
	{
		return requestChunkId;
	}

	public void setRequestChunkId( int requestChunkId )
	{
		this.requestChunkId = requestChunkId;
	}

	public int getRequestPosition()
	{
		return requestPosition;
	}

	public void setRequestPosition( int requestPosition )
	{
		this.requestPosition = requestPosition;
	}

	public int getResponseDataLogId()
	{
		return responseDataLogId;
	}

	public void setResponseDataLogId( int responseDataLogId )
	{
		this.responseDataLogId = responseDataLogId;
	}

	public int getResponseChunkId()
	{
		return responseChunkId;
	}

	public void setResponseChunkId( int responseChunkId )
	{
		this.responseChunkId = responseChunkId;
	}

	public int getResponsePosition()
	{
		return responsePosition;
	}

	public void setResponsePosition( int responsePosition )
	{
		this.responsePosition = responsePosition;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier( String identifier )
	{
		this.identifier = identifier;
	}
}
