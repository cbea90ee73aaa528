package ru.seltevo.bgbilling.kernel.admin.errorlog.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Отправка аварийных сообщений администратору.
 * <p>
 * Каждое сообщение пишется в лог (категория alarm), в общий журнал ошибок
 * (таблица contract_error_YYYYMM, её показывает просмотр журнала ошибок) и, если задан параметр
 * конфигурации <b>alarm.mail</b> (адреса через запятую), отправляется по почте.
 * Частота повторной отправки ограничивается по ключу сообщения.
 * Зарегистрированные задачи проверки ({@link AlarmTask}) выполняются периодически и сами
 * отправляют сообщения.
 */
public class AlarmSender
{
	private static final Logger logger = LogManager.getLogger( "alarm" );

	private static volatile DefaultServerSetup setup;

	/** Время последней отправки по ключу. */
	private static final ConcurrentMap<String, Long> lastSendTime = new ConcurrentHashMap<>();

	/** Запрет рекурсии: ошибка получения соединения при записи сама порождает сообщение. */
	private static final ThreadLocal<Boolean> sending = ThreadLocal.withInitial( () -> Boolean.FALSE );

	private static final ExecutorService sender = new ThreadPoolExecutor( 1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>( 1000 ), r -> {
		Thread thread = new Thread( r, "AlarmSender" );
		thread.setDaemon( true );
		return thread;
	}, new ThreadPoolExecutor.DiscardPolicy() );

	private static ScheduledExecutorService scheduler;

	private static final List<AlarmTask> tasks = new ArrayList<>();

	/**
	 * Задача периодической проверки: выполняется раз в {@link #getPeriod()} миллисекунд.
	 */
	public static abstract class AlarmTask
		implements Runnable
	{
		/**
		 * Период проверки в миллисекундах.
		 */
		public long getPeriod()
		{
			return 60 * 1000L;
		}

		/**
		 * Конфигурация сервера (после initSender).
		 */
		protected DefaultServerSetup getSetup()
		{
			return setup;
		}
	}

	/**
	 * Инициализация: конфигурация, из которой берутся параметры отправки и соединения с БД.
	 */
	public static void initSender( DefaultServerSetup serverSetup )
	{
		setup = serverSetup;
	}

	/**
	 * Регистрирует задачу проверки и начинает её периодическое выполнение.
	 */
	public static synchronized void registerAlarmTask( final AlarmTask task )
	{
		for( AlarmTask registered : tasks )
		{
			if( registered.getClass() == task.getClass() )
			{
				return;
			}
		}
		tasks.add( task );

		if( scheduler == null )
		{
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor( 1, r -> {
				Thread thread = new Thread( r, "AlarmTask" );
				thread.setDaemon( true );
				return thread;
			} );
			scheduler = executor;
		}

		long period = Math.max( 1000L, task.getPeriod() );
		scheduler.scheduleWithFixedDelay( () -> {
			try
			{
				task.run();
			}
			catch( Throwable ex )
			{
				logger.error( "Alarm task " + task.getClass().getName() + " error", ex );
			}
		}, period, period, TimeUnit.MILLISECONDS );
	}

	/**
	 * Проверяет, прошло ли с последней отправки по ключу не менее interval миллисекунд; если да -
	 * запоминает time как время отправки и возвращает true.
	 */
	public static boolean needAlarmSend( String key, long time, long interval )
	{
		while( true )
		{
			Long last = lastSendTime.get( key );
			if( last != null && time - last < interval )
			{
				return false;
			}
			if( last == null ? lastSendTime.putIfAbsent( key, time ) == null : lastSendTime.replace( key, last, time ) )
			{
				return true;
			}
		}
	}

	/**
	 * Отправляет сообщение, если по ключу не было отправки в течение interval миллисекунд.
	 */
	public static void sendAlarm( String key, long interval, String subject, String message )
	{
		sendAlarm( key, interval, subject, message, null );
	}

	/**
	 * Отправляет сообщение с исключением-причиной, если по ключу не было отправки в течение
	 * interval миллисекунд.
	 */
	public static void sendAlarm( String key, long interval, String subject, String message, Throwable throwable )
	{
		long time = System.currentTimeMillis();
		if( needAlarmSend( key, time, interval ) )
		{
			sendAlarm( new AlarmErrorMessage( key, subject, message, throwable ), time );
		}
	}

	/**
	 * Отправляет сообщение без проверки частоты (её выполняет вызывающий через needAlarmSend).
	 */
	public static void sendAlarm( final AlarmErrorMessage alarm, final long time )
	{
		lastSendTime.put( alarm.getKey(), time );

		final StringBuilder text = new StringBuilder( alarm.getText() );
		if( alarm.isDumpStackTrace() )
		{
			text.append( "\n\n" );
			dumpStack( text );
		}

		logger.error( "[" + alarm.getKey() + "] " + alarm.getSubject() + "\n" + text );

		if( sending.get() )
		{
			return;
		}

		sender.execute( () -> {
			sending.set( Boolean.TRUE );
			try
			{
				writeToErrorLog( alarm, time, text.toString() );
				sendMail( alarm, text.toString() );
			}
			finally
			{
				sending.set( Boolean.FALSE );
			}
		} );
	}

	/**
	 * Запись в общий журнал ошибок месяца.
	 */
	private static void writeToErrorLog( AlarmErrorMessage alarm, long time, String text )
	{
		DefaultServerSetup setup = AlarmSender.setup;
		if( setup == null )
		{
			return;
		}

		Date date = new Date( time );
		String tableName = "contract_error_" + TimeUtils.format( date, "yyyyMM" );

		Connection con = null;
		try
		{
			con = setup.getDBConnectionFromPool();
			if( con == null )
			{
				return;
			}

			try( Statement st = con.createStatement() )
			{
				st.executeUpdate( "CREATE TABLE IF NOT EXISTS " + tableName + " ("
					+ "id int(10) unsigned NOT NULL AUTO_INCREMENT, "
					+ "dt date NOT NULL, "
					+ "hh tinyint(4) NOT NULL, "
					+ "msg_key varchar(255) NOT NULL DEFAULT '', "
					+ "msg_title varchar(255) NOT NULL DEFAULT '', "
					+ "msg_data mediumtext, "
					+ "PRIMARY KEY (id), KEY dt (dt)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" );
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTime( date );

			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " (dt, hh, msg_key, msg_title, msg_data) VALUES (?, ?, ?, ?, ?)" ) )
			{
				ps.setDate( 1, new java.sql.Date( time ) );
				ps.setInt( 2, calendar.get( Calendar.HOUR_OF_DAY ) );
				ps.setString( 3, Utils.maskNull( alarm.getKey() ) );
				ps.setString( 4, Utils.maskNull( alarm.getSubject() ) );
				ps.setString( 5, text );
				ps.executeUpdate();
			}

			if( !con.getAutoCommit() )
			{
				con.commit();
			}
		}
		catch( Exception ex )
		{
			logger.error( "Error write alarm to error log", ex );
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
					logger.error( ex.getMessage(), ex );
				}
			}
		}
	}

	/**
	 * Отправка по почте на адреса alarm.mail.
	 */
	private static void sendMail( AlarmErrorMessage alarm, String text )
	{
		DefaultServerSetup setup = AlarmSender.setup;
		if( setup == null )
		{
			return;
		}

		String recipients = setup.get( "alarm.mail", null );
		if( Utils.isBlankString( recipients ) )
		{
			return;
		}

		try
		{
			new MailMsg( setup ).sendMessage( recipients, "[alarm] " + alarm.getSubject(), text );
		}
		catch( Exception ex )
		{
			logger.error( "Error send alarm mail", ex );
		}
	}

	/**
	 * Дописывает в sb стеки всех потоков сервера.
	 */
	public static void dumpStack( StringBuilder sb )
	{
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
		sb.append( "Threads: " ).append( traces.size() ).append( '\n' );
		for( Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet() )
		{
			Thread thread = entry.getKey();
			sb.append( '\n' ).append( '"' ).append( thread.getName() ).append( "\" id=" ).append( thread.getId() )
				.append( " state=" ).append( thread.getState() ).append( thread.isDaemon() ? " daemon" : "" ).append( '\n' );
			for( StackTraceElement element : entry.getValue() )
			{
				sb.append( "\tat " ).append( element ).append( '\n' );
			}
		}
	}
}
