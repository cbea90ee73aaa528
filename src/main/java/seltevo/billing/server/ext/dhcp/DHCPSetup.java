package seltevo.billing.server.ext.dhcp;

import seltevo.billing.server.ext.ExtSetup;

/**
 * Конфигурация DHCP сервера (параметры dhcp.*, net.*).
 */
public class DHCPSetup
	extends ExtSetup
{
	public DHCPSetup( String dirName, String confName )
	{
		super( dirName, confName );
	}
}
