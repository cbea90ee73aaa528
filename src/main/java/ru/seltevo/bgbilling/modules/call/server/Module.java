package ru.seltevo.bgbilling.modules.call.server;

import java.sql.Connection;

import seltevo.billing.server.call.bean.LoginManager;

/**
 * Модуль Dial-Up (класс модуля, который ModuleCache берёт по pack_server + ".Module"):
 * события договора по логинам модуля (таблицы user_login_&lt;mid&gt; и зависящие от них).
 */
public class Module
	extends seltevo.billing.server.call.Module
{
	/**
	 * Общий для модулей с логинами пакет, где лежат действия модуля (CommonExecutor ищет в нём
	 * pack + ".action." + имя действия).
	 */
	@Override
	public String[] getServerPackages()
	{
		return new String[] { "seltevo.billing.server.call" };
	}

	@Override
	protected LoginManager getLoginManager( Connection con, int mid )
	{
		return LoginManager.getLoginManager( "call", con, mid );
	}
}
