package ru.seltevo.bgbilling.kernel.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskData;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

/**
 * A task saved in SchedulerPanel is loaded by the scheduler's own steps (those of TaskExecuter:
 * reload, due check, init, run), runs at its time and leaves its run in the log the panel shows; the
 * reload that saving publishes reaches the containers over the connector of the server's bus.
 */
public class SchedulerTest
	extends ServerTestBase
{
	private static final String TIMER_TASK = "ru.seltevo.bgbilling.kernel.script.server.task.TimerEventGenerator";

	private static SchedulerService service()
		throws Exception
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params ).getPort( EXECUTER_URL, SchedulerService.class, 0 );
	}

	/** Saves a kernel task at 03:15 and returns its id. */
	private static int saveTask( SchedulerService service, String params )
		throws Exception
	{
		LightweightTaskData task = new LightweightTaskData();
		task.setClassName( TIMER_TASK );
		task.setModuleId( 0 );
		task.setParams( params );
		task.setComment( "test " + params );
		task.setTaskStatus( TaskStatus.ENABLE );
		task.setPriority( 5 );
		task.setHour( 1 << 3 );
		task.setMin( 1L << 15 );
		service.updateTask( task );
		return service.getSchedulerTasks( "0" ).stream().filter( t -> TIMER_TASK.equals( t.getClassName() ) && params.equals( t.getParams() ) )
			.mapToInt( LightweightTaskData::getId ).max().getAsInt();
	}

	/** What TaskExecuter does with the task at the given time: reload, check it is due, init and run it. */
	private static boolean runIfDue( int taskId, Calendar time )
		throws Exception
	{
		Setup setup = Setup.getSetup();
		try( Connection con = setup.getDBConnectionFromPool() )
		{
			for( TaskData taskData : new RunTaskDataManager( con ).getTaskDataForReload() )
			{
				if( taskData.getId() == taskId && taskData.canWork( time ) )
				{
					taskData.init( time, setup );
					taskData.run();
					return true;
				}
			}
		}
		return false;
	}

	/** A scheduler task whose run fails with a runtime error. */
	public static class FailingTask
		extends TaskBase
	{
		@Override
		protected boolean initTask()
		{
			return true;
		}

		@Override
		protected void executeTask()
		{
			throw new IllegalStateException( "task failed" );
		}

		@Override
		public String getDescription()
		{
			return "failing task";
		}
	}

	/** A queued task that may not run beside another of its key, and whose run fails. */
	public static class FailingRunTask
		extends RunTask
	{
		private final String key;

		public FailingRunTask( String key )
		{
			this.key = key;
		}

		@Override
		public String getDescription()
		{
			return "failing queued task " + key;
		}

		@Override
		protected void executeTask()
		{
			throw new IllegalStateException( "queued task failed" );
		}

		@Override
		public String getUniqueKeyParallel()
		{
			return key;
		}
	}

	/** The queued tasks of the key that the queue hands out to run now. */
	private static List<RunTask> nextTasks( RunTaskDataManager manager, String key )
		throws Exception
	{
		return manager.getNextTasks().stream().filter( t -> key.equals( t.getUniqueKeyParallel() ) ).toList();
	}

	private static List<SchedulerTaskLog> log( SchedulerService service, int taskId )
		throws Exception
	{
		return service.getTaskLog( taskId, null, null ).getList();
	}

	@Test
	public void savedTaskRunsAtItsTimeAndLogsItsRun()
		throws Exception
	{
		SchedulerService service = service();
		assertNotNull( service.getAvailableSchedulerTasks( "0" ).stream().filter( kv -> TIMER_TASK.equals( kv.getKey() ) ).findFirst().orElse( null ) );

		int taskId = saveTask( service, "flag=7" );
		try
		{
			assertFalse( runIfDue( taskId, new GregorianCalendar( 2026, Calendar.JANUARY, 5, 3, 16 ) ) );
			assertFalse( runIfDue( taskId, new GregorianCalendar( 2026, Calendar.JANUARY, 5, 4, 15 ) ) );
			assertTrue( log( service, taskId ).isEmpty() );

			assertTrue( runIfDue( taskId, new GregorianCalendar( 2026, Calendar.JANUARY, 5, 3, 15 ) ) );
			List<SchedulerTaskLog> log = log( service, taskId );
			assertEquals( 1, log.size() );
			assertTrue( log.get( 0 ).getTaskTitle(), log.get( 0 ).getTaskTitle().endsWith( "Флаг: 7." ) );
		}
		finally
		{
			service.deleteTask( taskId );
		}
		// the log of a deleted task goes with it
		assertTrue( log( service, taskId ).isEmpty() );
	}

	@Test
	public void taskThatFailsItsInitIsNotLogged()
		throws Exception
	{
		SchedulerService service = service();
		// TimerEventGenerator needs a positive flag
		int taskId = saveTask( service, "flag=0" );
		try
		{
			assertTrue( runIfDue( taskId, new GregorianCalendar( 2026, Calendar.JANUARY, 5, 3, 15 ) ) );
			assertTrue( log( service, taskId ).isEmpty() );
		}
		finally
		{
			service.deleteTask( taskId );
		}
	}

	@Test
	public void taskThatFailsItsRunLeavesTheRunningTasks()
		throws Exception
	{
		SchedulerService service = service();
		int taskId = saveTask( service, "flag=9" );
		try
		{
			TaskBase task = new FailingTask().initTask( Setup.getSetup(), taskId, "" );
			try
			{
				task.run();
				fail( "the task's error is not passed on" );
			}
			catch( IllegalStateException e )
			{
			}
			try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
			{
				assertTrue( new RunTaskDataManager( con ).getCurrentPeriodic().stream().noneMatch( r -> r.id == taskId ) );
			}
		}
		finally
		{
			service.deleteTask( taskId );
		}
	}

	@Test
	public void queuedTasksOfOneKeyRunOneAfterAnother()
		throws Exception
	{
		String key = "scheduler-test-" + System.nanoTime();
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			RunTaskDataManager manager = new RunTaskDataManager( con );
			manager.addTask( new FailingRunTask( key ) );
			manager.addTask( new FailingRunTask( key ) );

			List<RunTask> next = nextTasks( manager, key );
			assertEquals( 1, next.size() );
			RunTask first = next.get( 0 );
			first.init( Setup.getSetup() );
			try
			{
				first.run();
				fail( "the task's error is not passed on" );
			}
			catch( IllegalStateException e )
			{
			}

			// the failed run has left the queue, so the other task of the key runs next
			next = nextTasks( manager, key );
			assertEquals( 1, next.size() );
			assertNotEquals( first.getQueueId(), next.get( 0 ).getQueueId() );
			next.get( 0 ).init( Setup.getSetup() );
			try
			{
				next.get( 0 ).run();
			}
			catch( IllegalStateException e )
			{
			}
			assertTrue( nextTasks( manager, key ).isEmpty() );
		}
	}

	@Test
	public void savedTaskReloadReachesContainersOverTheBusConnector()
		throws Exception
	{
		// the scheduler container joins the server's bus over the connector of data/activemq.properties
		String connector = BrokerRegistry.getInstance().lookup( "localhost" ).getTransportConnectors().get( 0 ).getConnectUri().toString();
		assertTrue( connector, connector.startsWith( "tcp://" ) );
		javax.jms.Connection connection = new ActiveMQConnectionFactory( connector ).createConnection();
		try
		{
			connection.start();
			Session session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
			MessageConsumer consumer = session.createConsumer( session.createTopic( "BG.Event." + ScheduledTaskReloadEvent.class.getName() ) );
			SchedulerService service = service();
			int taskId = saveTask( service, "flag=8" );
			assertNotNull( "no reload event on the bus connector", consumer.receive( 20_000 ) );
			// a deleted task leaves the containers too
			service.deleteTask( taskId );
			assertNotNull( "no reload event after the delete", consumer.receive( 20_000 ) );
		}
		finally
		{
			connection.close();
		}
	}
}

