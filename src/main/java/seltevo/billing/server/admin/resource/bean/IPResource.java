package seltevo.billing.server.admin.resource.bean;

import ru.seltevo.bgbilling.common.bean.IPUtils;

/**
 * IP-ресурс: диапазон адресов ip1-ip2 (адреса числами) с периодом действия и категорией
 * (таблица ip_resource_MID).
 */
public class IPResource
	extends Resource
{
	private long ip1;
	private long ip2;

	public long getIp1()
	{
		return ip1;
	}

	public void setIp1( long ip1 )
	{
		this.ip1 = ip1;
	}

	public long getIp2()
	{
		return ip2;
	}

	public void setIp2( long ip2 )
	{
		this.ip2 = ip2;
	}

	/**
	 * Начальный адрес в виде "a.b.c.d".
	 */
	public String getIp1String()
	{
		return IPUtils.convertLongIpToString( ip1 );
	}

	/**
	 * Конечный адрес в виде "a.b.c.d".
	 */
	public String getIp2String()
	{
		return IPUtils.convertLongIpToString( ip2 );
	}
}
