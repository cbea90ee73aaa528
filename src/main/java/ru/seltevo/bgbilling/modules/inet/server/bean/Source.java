package ru.seltevo.bgbilling.modules.inet.server.bean;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Id;

/**
 * Источник данных о трафике (коллектор принимает от него NetFlow/IPFIX, sFlow или опрашивает
 * по SNMP): тип и конфигурация.
 */
public class Source
	extends Id
{
	private static final long serialVersionUID = 1L;

	public static final int TYPE_NETFLOW5 = 1;
	public static final int TYPE_NETFLOW9 = 2;
	public static final int TYPE_IPFIX = 3;
	public static final int TYPE_SFLOW = 4;
	public static final int TYPE_SNMP = 5;
	public static final int TYPE_FLOWTOOLS = 6;

	private int type;
	private ParameterMap config = new Preferences();

	public Source()
	{
	}

	public Source( int id, int type, ParameterMap config )
	{
		setId( id );
		this.type = type;
		this.config = config != null ? config : new Preferences();
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public ParameterMap getConfig()
	{
		return config;
	}

	public void setConfig( ParameterMap config )
	{
		this.config = config;
	}

	/**
	 * Название типа источника (пишется в заголовок лога).
	 */
	public static String typeToName( int type )
	{
		switch( type )
		{
			case TYPE_NETFLOW5:
				return "netflow5";
			case TYPE_NETFLOW9:
				return "netflow9";
			case TYPE_IPFIX:
				return "ipfix";
			case TYPE_SFLOW:
				return "sflow";
			case TYPE_SNMP:
				return "snmp";
			case TYPE_FLOWTOOLS:
				return "flowtools";
			default:
				return "unknown";
		}
	}
}
