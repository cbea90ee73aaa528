package ru.seltevo.bgbilling.kernel.admin.errorlog.server.alarmtask;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.naming.Context;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Проверка доступности брокера сообщений (шины событий): раз в минуту открывается и
 * закрывается соединение через фабрику java:comp/env/mq/connectionFactory.
 */
public class MQCheckTask
	extends AlarmSender.AlarmTask
{
	private static final String KEY = "mq.check";

	@Override
	public void run()
	{
		ConnectionFactory factory;
		try
		{
			Context context = DefaultServerSetup.getEnvironment();
			factory = (ConnectionFactory)context.lookup( "mq/connectionFactory" );
		}
		catch( Exception ex )
		{
			// брокер не настроен
			return;
		}

		Connection connection = null;
		try
		{
			connection = factory.createConnection();
			connection.start();
		}
		catch( Exception ex )
		{
			AlarmSender.sendAlarm( KEY, 5 * 60 * 1000L, "Нет соединения с брокером сообщений",
				"Не удалось открыть соединение с брокером сообщений (MQ). События сервера не доставляются.", ex );
		}
		finally
		{
			if( connection != null )
			{
				try
				{
					connection.close();
				}
				catch( Exception ex )
				{
				}
			}
		}
	}
}
