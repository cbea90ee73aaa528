package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.util.Date;

import ru.seltevo.bgbilling.common.bean.IPUtils;

/**
 * NAS модуля (строка таблицы nas_&lt;mid&gt;) с конфигурацией.
 */
public class NasDialup
{
	private int id;
	private String identifier;
	private String secret;
	private long ipAddress;
	private int type;
	private String comment;
	private Date date1;
	private Date date2;
	private int configId;
	private String commonConfigId;
	private int vendor;
	private String script;
	private String configString;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier( String identifier )
	{
		this.identifier = identifier;
	}

	public String getSecret()
	{
		return secret != null ? secret : "";
	}

	public void setSecret( String secret )
	{
		this.secret = secret;
	}

	/** IP адрес числом. */
	public long getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress( long ipAddress )
	{
		this.ipAddress = ipAddress;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
	}

	public int getConfigId()
	{
		return configId;
	}

	public void setConfigId( int configId )
	{
		this.configId = configId;
	}

	/** Коды общих конфигураций через запятую. */
	public String getCommonConfigId()
	{
		return commonConfigId;
	}

	public void setCommonConfigId( String commonConfigId )
	{
		this.commonConfigId = commonConfigId;
	}

	public int getVendor()
	{
		return vendor;
	}

	public void setVendor( int vendor )
	{
		this.vendor = vendor;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
	}

	/** Конфигурация NAS: общая, затем собственная (строки key=value). */
	public String getConfigString()
	{
		return configString != null ? configString : "";
	}

	public void setConfigString( String configString )
	{
		this.configString = configString;
	}

	@Override
	public String toString()
	{
		return "NAS id=" + id + "; identifier=" + identifier + "; ip=" + IPUtils.convertLongIpToString( ipAddress );
	}
}
