/*
 * Runs one background thread per NAS that sends kill, modify and state-check requests for its
 * connections, spending a budget of about ten requests per pass. kill() and modify() only enqueue;
 * the loop drains the queues, records each sent request as {send time, retries done, request id},
 * and resends on timeout until the retry limit, after which listeners are told. Subclasses do the
 * actual sending and report replies through fireModified and fireNotKilled. init must run to start
 * the thread, and destroy stops the main loop, after which pending kills are still followed up
 * before listeners are cleared. A replacement inspector can take over the queues of the one it
 * replaces.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.radius.RadiusSetup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.PodNasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorCisco;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.SNMPNasConnectionInspectorCisco36x;
import ru.seltevo.bgbilling.kernel.network.radius.inspectors.ScriptNasConnectionInspector;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

public abstract class NasConnectionInspector
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Per-pass request budget shared by newly queued kills, newly queued modifies, retries and
	 * state checks.
	 */
	private final static int REQUESTS_IN_BLOCK = 10;
	protected static final int SLEEP = 500;

	protected final DefaultServerSetup setup;
	protected final InetAddress nasIPAddress;

	private final int killRetries;
	/**
	 * Kept in milliseconds; the parameter is given in seconds.
	 */
	private final int killTimout;

	private int modifyRetries;
	private int modifyTimout;

	/**
	 * Volatile so that destroy() called from another thread is seen by the worker loop.
	 */
	private volatile boolean run = true;

	/**
	 * Looked up by NAS port in fireNotKilled and walked by the state check.
	 */
	private final Map<String, ? extends NasConnection<?>> connections;

	/**
	 * Taken over by a successor inspector built with this one as old, so requests queued before a
	 * NAS reload are not lost.
	 */
	protected final BlockingQueue<NasConnection<?>> killQueue;
	protected final BlockingQueue<NasConnection<?>> modifyQueue;

	/**
	 * Each value is {time of last send, retries done, request id}; an entry leaves the map when
	 * the connection stops, its retries run out or a failure is reported.
	 */
	private final ConcurrentMap<NasConnection<?>, long[]> killMap = new ConcurrentHashMap<NasConnection<?>, long[]>();
	private final ConcurrentMap<NasConnection<?>, long[]> modifyMap = new ConcurrentHashMap<NasConnection<?>, long[]>();

	protected final Random random = new Random();

	protected Nas<?, ?, ?> nas;

	// check state
	private final boolean check;
	/**
	 * Cursor of the state-check walk, kept between passes so the budget can spread one walk over
	 * several passes; it is reset to null at the end of the map so the next walk restarts with a
	 * fresh size.
	 */
	private Iterator<? extends NasConnection<?>> checkIterator;
	private NasConnection<?> lastCheck;
	private int checkSize;
	private int checkSleepTime;

	private final CopyOnWriteArraySet<NasConnectionListener> listeners = new CopyOnWriteArraySet<NasConnectionListener>();

	protected NasConnectionInspector(DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret, Map<String, ? extends NasConnection<?>> connections,
			ParameterMap params, NasConnectionInspector old)
	{
		super();
		this.setup = setup;
		this.nasIPAddress = nasIPAddress;
		this.connections = connections;

		// State checks run only when dialup.workmode is 2.
		this.check = params.getInt("dialup.workmode", 1) == 2;
		this.checkSleepTime = params.getInt("nas.inspector.sleep_time", 60);

		// The general key wins; the older SNMP-specific key is the fallback, then 5.
		this.killRetries = params.getInt("nas.inspector.kill.max_messages", params.getInt("nas.inspector.snmp.kill.max_messages", 5));
		this.killTimout = params.getInt("nas.inspector.kill.max_wait", 10) * 1000;
		this.modifyRetries = params.getInt("nas.inspector.coa.retries", 3);
		this.modifyTimout = params.getInt("nas.inspector.coa.timeout", 5) * 1000;

		// Sharing the old queues means whichever inspector is running drains requests queued to
		// either of them.
		if( old != null )
		{
			this.killQueue = old.killQueue;
			this.modifyQueue = old.modifyQueue;
		}
		else
		{
			this.killQueue = new LinkedBlockingQueue<NasConnection<?>>();
			this.modifyQueue = new LinkedBlockingQueue<NasConnection<?>>();
		}

		//Оповещение в случае неудалчного kill сессии
		addListener( new NasConnectionListener()
		{
			// Built-in listener that raises an alarm for each failed kill, with at least ten
			// seconds between alarms of this key.
			@Override
			public void notKilled( NasConnection<?> con )
			{
				String key = "radius.dialup.error.session.drop";
				
				String message = "Не удалось разорвать сессию: " + con.session.toString() + " после " + killRetries + " попыток сброса. Количество попыток сброса настраивается переменной 'nas.inspector.kill.max_messages' конфигурации NASа, интервал между попытками в секундах - 'nas.inspector.sleep_time'.";
				
				AlarmSender.sendAlarm(key,
					10 * 1000, //Минимальный период между отправкой сообщений 
					"Не удалось разорвать сессию DialUp модуля",
					message);
			}

			@Override
			public void notModified( NasConnection<?> con )
			{
				String key = "radius.dialup.coa.not.answer";
				
				long time = System.currentTimeMillis();
				
				// The alarm text is only built when a CoA alarm is due for this key.
				if( AlarmSender.needAlarmSend( key, time, 10 * 1000 ) )
				{
					String message = "Не получен ответ на " + modifyRetries + " CoA запросов.\n\n Свойства соединения не были изменены."
							+ " Количество повторых запросов задается переменной 'nas.inspector.coa.retries' конфигурации NASа, "
							+ "интервал в секундах между попытками - 'nas.inspector.coa.timeout'.\nUser-Name: "
					+ "; Acct-Session-Id: " + "; Nas-Port: " + ""; 
					
					AlarmSender.sendAlarm( 
						new AlarmErrorMessage( key, "Не получены ответы на CoA запросы", message ), time );
				}
			}
		} );
	}

	/**
	 * Перехват устаревших inspectors.
	 */
	public static NasConnectionInspector newInstance(String className, DefaultServerSetup setup, InetAddress nasIPAddress, byte[] secret,
			Map<Object, ?> connections, ParameterMap params, NasConnectionInspector old)
			throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		// asSubclass rejects classes that are not inspectors, and the subclass must declare a
		// public constructor with exactly these six parameter types, taking Map rather than a
		// narrower map type.
		Class<? extends NasConnectionInspector> clazz = Class.forName( wrapInspectorClassName( className ) ).asSubclass( NasConnectionInspector.class );
		Constructor<? extends NasConnectionInspector> constr = clazz.getConstructor( DefaultServerSetup.class, InetAddress.class, byte[].class, Map.class, ParameterMap.class, NasConnectionInspector.class );
		return constr.newInstance( setup, nasIPAddress, secret, connections, params, old );
	}

	private static String wrapInspectorClassName( String clazz )
	{
		// Older inspector class names are mapped to the current classes, two old SNMP names to
		// each Cisco inspector; any other name is loaded as given.
		if( "seltevo.billing.server.processor.PoDNASConnectionInspector".equals( clazz ) )
		{
			return PodNasConnectionInspector.class.getName();
		}
		else if( "seltevo.billing.server.processor.ScriptNASConnectionInspector".equals( clazz ) )
		{
			return ScriptNasConnectionInspector.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorCisco".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType3".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorCisco.class.getName();
		}
		else if( "seltevo.billing.server.processor.SNMPNASConnectionInspectorCisco36x".equals( clazz ) || "seltevo.billing.server.processor.SNMPNASConnectionInspectorType1".equals( clazz ) )
		{
			return SNMPNasConnectionInspectorCisco36x.class.getName();
		}
		return clazz;
	}
	
	public void addListener( NasConnectionListener l )
	{
		this.listeners.add( l );
	}

	public void removeListener( NasConnectionListener l )
	{
		this.listeners.remove( l );
	}

	protected abstract void sendCheckRequest( NasConnection<?> con );

	protected abstract long sendKillRequest( NasConnection<?> con );

	/**
	 * Returns the request id, or -1 when nothing was sent, in which case runImpl does not track
	 * the request for retry.
	 */
	protected long sendModifyRequest( NasConnection<?> con )
	{
		return sendKillRequest( con );
	}

	protected void runImpl()
	{
		while( run )
		{
			try
			{
				long milliseconds = System.currentTimeMillis();

				int packetCount = REQUESTS_IN_BLOCK;

				// process kill queue
				List<NasConnection<?>> toKill = new ArrayList<NasConnection<?>>();
				// drainTo returns how many it moved, so the budget shrinks by that count; with
				// three kills queued, seven remain for modifies and the rest.
				packetCount -= killQueue.drainTo( toKill, packetCount );
				for( NasConnection<?> con : toKill )
				{
					long id = sendKillRequest( con );
					if( id != -1 )
					{
						// The pass start time serves as the send time, with zero retries so far.
						killMap.put( con, new long[] {milliseconds, 0, id} );
					}
				}

				// process modify queue
				List<NasConnection<?>> toModify = new ArrayList<NasConnection<?>>();
				packetCount -= modifyQueue.drainTo( toModify, packetCount );
				for( NasConnection<?> con : toModify )
				{
					long id = sendModifyRequest( con );
					if( id != -1 )
					{
						modifyMap.put( con, new long[] {milliseconds, 0, id} );
					}
				}

				// process kill map
				packetCount = checkKill( milliseconds, packetCount );

				// process modify map
				packetCount = checkModified( milliseconds, packetCount );

				// check state
				if( check && packetCount > 0 )
				{
					// A new walk starts; its size is taken once and used for the check period
					// below.
					if( checkIterator == null )
					{
						this.checkSize = connections.size();
						this.checkIterator = connections.values().iterator();
					}
					if( lastCheck == null )
					{
						lastCheck = checkIterator.hasNext() ? checkIterator.next() : null;
					}

					// The check period grows with the map: 5000 connections give log10(50) rounded
					// to 2, so 120 seconds with the default 60; below 100 connections log10(0) is
					// negative infinity, which rounds and casts to 0 and is raised to 1 by the
					// max.
					int multiplier = Math.max( 1, (int)Math.round( Math.log10( checkSize / 100 ) ) );

					while( lastCheck != null )
					{
						// Only connections not updated within the period are checked; stamping
						// lastUpdate now keeps them from being checked again next pass.
						if( lastCheck.lastUpdate + multiplier * checkSleepTime * 1000 <= milliseconds )
						{
							lastCheck.lastUpdate = milliseconds;

							sendCheckRequest( lastCheck );
							// On break, lastCheck still points at the connection just checked; the
							// next pass re-tests it and skips it, since its lastUpdate is fresh.
							if( --packetCount <= 0 )
							{
								break;
							}
						}
						lastCheck = checkIterator.hasNext() ? checkIterator.next() : null;
					}
					if( lastCheck == null )
					{
						checkIterator = null;
					}
				}

				// Sleeps between passes; an interrupt lands in the catch below and the loop
				// continues while run is true.
				onIdle();
			}
			catch( Throwable t )
			{
				// Catching Throwable keeps a single failing pass from ending the thread.
				logger.error( t.getMessage(), t );
			}
		}

		// last call
		do
		{
			// After destroy the queues are no longer drained, only tracked kills are followed up;
			// this runs at least once and repeats until every tracked kill has stopped, been
			// reported failed or used its retries.
			try
			{
				long milliseconds = System.currentTimeMillis();

				// process kill map
				int packetCount = REQUESTS_IN_BLOCK;
				packetCount = checkKill( milliseconds, packetCount );

				onIdle();
			}
			catch( Throwable t )
			{
				logger.error( t.getMessage(), t );
			}
		}
		while( killMap.size() > 0 );

		// Runs once, after pending kills are settled.
		preDestroy();
	}

	/**
	 * Очистка внутреннего состояния.
	 */
	protected void preDestroy()
	{
		listeners.clear();
	}
	
	protected void onIdle()
		throws InterruptedException
	{
		Thread.sleep( SLEEP );
	}

	/**
	 * For each tracked kill: a stopped connection is dropped; after a timeout the kill is resent
	 * or given up. With killRetries 5, value[1] climbs 0 to 4 over four resends, so five requests
	 * are sent before the next timeout gives up.
	 */
	private int checkKill( long milliseconds, int packetCount )
	{
		for( Iterator<Map.Entry<NasConnection<?>, long[]>> iter = killMap.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry<NasConnection<?>, long[]> e = iter.next();
			NasConnection<?> con = e.getKey();
			long[] value = e.getValue();

			if( con.getStatus() == NasConnection.Status.stopped )
			{
				iter.remove();
			}
			else if( milliseconds - value[0] > killTimout )
			{
				if( value[1] >= killRetries - 1 )
				{
					// Listeners are told only if the connection is still marked for killing, but
					// the entry is removed either way.
					notKilled( con );
					iter.remove();
				}
				else
				{
					value[0] = milliseconds;
					value[1]++;
					sendKillRequest( con );
					// When the budget is spent, the remaining entries wait for the next pass.
					if( --packetCount <= 0 )
					{
						break;
					}
				}
			}
		}
		return packetCount;
	}

	/**
	 * Same scheme as checkKill for CoA requests, except that listeners are told on every give-up
	 * without a kill-flag test.
	 */
	private int checkModified( long milliseconds, int packetCount )
	{
		for( Iterator<Map.Entry<NasConnection<?>, long[]>> iter = modifyMap.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry<NasConnection<?>, long[]> e = iter.next();
			NasConnection<?> con = e.getKey();
			long[] value = e.getValue();

			if( con.getStatus() == NasConnection.Status.stopped )
			{
				iter.remove();
			}
			else if( milliseconds - value[0] > modifyTimout )
			{
				if( value[1] >= modifyRetries - 1 )
				{
					for( NasConnectionListener l : listeners )
					{
						l.notModified( con );
					}
					iter.remove();
				}
				else
				{
					value[0] = milliseconds;
					value[1]++;

					sendModifyRequest( con );
					if( --packetCount <= 0 )
					{
						break;
					}
				}
			}
		}
		return packetCount;
	}

	/**
	 * Called by subclasses on a reply; the id must match value[2], which holds the id from the
	 * first send, since ids returned by resends are not stored. The two-argument remove keeps a
	 * newer entry for the same connection.
	 */
	protected final void fireModified( NasConnection<?> con, long id )
	{
		long[] value = modifyMap.get( con );
		if( value != null && value[2] == id )
		{
			modifyMap.remove( con, value );
		}
	}

	/**
	 * Tracking stops only when notKilled actually told the listeners.
	 */
	protected final void fireNotKilled( String nasPort )
	{
		NasConnection<?> con = connections.get( nasPort );
		if( con != null && notKilled( con ) )
		{
			killMap.remove( con );
		}
	}

	/**
	 * The kill-flag test and con.notKill() run together under the inspector's lock; returns
	 * whether listeners were told.
	 */
	private final boolean notKilled( NasConnection<?> con )
	{
		synchronized( this )
		{
			if( con.isKill() )
			{
				con.notKill();

				for( NasConnectionListener l : listeners )
				{
					l.notKilled( con );
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Only queues the connection; the worker thread sends it on a later pass.
	 */
	public void kill( NasConnection<?> con )
	{
		killQueue.add( con );
	}

	public void modify( NasConnection<?> con )
	{
		modifyQueue.add( con );
	}

	/**
	 * Stores the NAS and starts the worker thread, named after the inspector class and NAS
	 * identifier.
	 */
	protected void init( final Nas<?, ?, ?> nas )
	{
		this.nas = nas;
		new Thread( "nas-con-insp-" + getClass().getSimpleName() + "-" + nas.getNasIdentifier() )
		{
			@Override
			public void run()
			{
				runImpl();
			}
		}.start();
	}

	public InetAddress getHost()
	{
		return nasIPAddress;
	}

	/**
	 * Only clears the flag and returns; the thread finishes its pass, settles pending kills and
	 * then clears listeners.
	 */
	public final void destroy()
	{
		run = false;
	}
}
