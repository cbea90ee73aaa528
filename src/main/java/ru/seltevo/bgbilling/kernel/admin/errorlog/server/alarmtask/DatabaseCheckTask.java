package ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Проверка доступности основной базы данных: раз в минуту выполняется простой запрос.
 */
public class DatabaseCheckTask
	extends AlarmSender.AlarmTask
{
	private static final String KEY = "db.master.check";

	@Override
	public void run()
	{
		DefaultServerSetup setup = getSetup();
		if( setup == null )
		{
			return;
		}

		Connection con = null;
		try
		{
			con = setup.getDBConnectionFromPool();
			if( con == null )
			{
				AlarmSender.sendAlarm( KEY, 5 * 60 * 1000L, "Нет соединения с базой данных",
					"Не удалось получить соединение с Master базой данных из пула.\n\n" + setup.getPoolStatus() );
				return;
			}
			try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT 1" ) )
			{
				rs.next();
			}
		}
		catch( Exception ex )
		{
			AlarmSender.sendAlarm( KEY, 5 * 60 * 1000L, "Ошибка работы с базой данных", "Проверочный запрос к Master базе данных не выполнен.", ex );
		}
		finally
		{
			if( con != null )
			{
				try
				{
					con.close();
				}
				catch( Exception ex )
				{
				}
			}
		}
	}
}
