package ru.seltevo.bgbilling.modules.call.server;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.AbstractRadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.call.server.bean.LoginManager;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

/**
 * RADIUS процессор модуля Dial-Up (processor.class отдельного RADIUS сервера): логины
 * user_login_&lt;mid&gt;, NAS из nas_&lt;mid&gt;, сессии в log_session_&lt;mid&gt;_&lt;yyyyMM&gt;
 * (status 0 - активная).
 */
public class CallRadiusProcessor
	extends AbstractRadiusProcessor<NasConnection<Session>, CallRadiusProcessor.CallNas, Object>
{
	public CallRadiusProcessor( Setup setup, int moduleId )
		throws BGException
	{
		super( setup, "call", moduleId, new CallNasList() );
	}

	/**
	 * Действующий логин по номеру, иначе по псевдониму.
	 */
	@Override
	protected Login getLogin( CallNas nas, RadiusPacket req, RadiusPacket answ, Connection con, String userName )
	{
		String query = "SELECT id FROM user_login_" + moduleId + " AS login WHERE login=? AND " + PERIOD
			+ " UNION ALL SELECT login.id FROM user_alias_" + moduleId + " AS alias INNER JOIN user_login_" + moduleId
			+ " AS login ON alias.login_id=login.id WHERE alias.login_alias=? AND " + PERIOD + " LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setLong( 1, Utils.parseLong( userName, -1 ) );
			ps.setString( 2, userName );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new LoginManager( con, moduleId ).getLoginById( rs.getInt( 1 ) ) : null;
		}
		catch( SQLException e )
		{
			logError( e );
			return null;
		}
	}

	private static final String PERIOD = "(login.date1 IS NULL OR login.date1<=CURDATE()) AND (login.date2 IS NULL OR login.date2>=CURDATE())";

	@Override
	protected Login getLogin( Connection con, int contractId, Card card )
	{
		List<Login> logins = new LoginManager( con, moduleId ).getContractLogins( contractId );
		return logins.isEmpty() ? null : logins.get( 0 );
	}

	@Override
	protected LocalEvent newRadiusAuthenticationEvent( RadiusPacket rp, RadiusPacket response, RadiusSession<CallNas, Object> session, int logRecordId )
	{
		return new LocalEvent( moduleId, session.contract.getId(), 0 )
		{
		};
	}

	@Override
	protected RadiusSession<CallNas, Object> newRadiusSession( Connection con, CallNas nas, RadiusPacket request, RadiusSession.State state )
	{
		return new RadiusSession<>( nas, request, state );
	}

	/**
	 * IP адрес логина (radius_pair_ip_&lt;mid&gt;) - в Framed-IP-Address.
	 */
	@Override
	protected int authorization( RadiusListenerWorker<?> req, CallNas nas, RadiusSession<CallNas, Object> radiusSession, RadiusPacket request, RadiusPacket response,
								 ConnectionSet connectionSet, int logRecordId, ContractManager contractManager, Contract contract, Object subject, String login )
	{
		String query = "SELECT ip FROM radius_pair_ip_" + moduleId + " WHERE id=? AND (date1 IS NULL OR date1<=CURDATE()) AND (date2 IS NULL OR date2>=CURDATE()) LIMIT 1";
		try( PreparedStatement ps = connectionSet.getConnection().prepareStatement( query ) )
		{
			ps.setInt( 1, ( (Login)subject ).getId() );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				long ip = rs.getLong( 1 );
				response.setByteAttribute( -1, RadiusAttribute.TYPE_FRAMED_IP_ADDRESS, Utils.convertIntToBytes( (int)ip ) );
			}
		}
		catch( SQLException e )
		{
			logError( e );
		}
		return 0;
	}

	@Override
	public String executeCommand( String command, String args )
	{
		return null;
	}

	@Override
	public String getStatus()
	{
		StringBuilder report = new StringBuilder();
		report.append( "Module: " ).append( module ).append( " (mid=" ).append( moduleId ).append( ")\n" );
		report.append( "Active connections: " ).append( getActiveConnectionsCount() ).append( "\n" );
		report.append( "Access accept/reject per minute: " ).append( getAccessAcceptPerMinute() ).append( "/" ).append( getAccessRejectPerMinute() ).append( "\n" );
		report.append( "Accounting start/stop per minute: " ).append( getAccountingStartPerMinute() ).append( "/" ).append( getAccountingStopPerMinute() );
		addCommonStatusData( report );
		return report.toString();
	}

	/**
	 * NAS модуля: Accounting Start пишет сессию логина в log_session_&lt;mid&gt;_&lt;yyyyMM&gt;, Interim-Update
	 * пишет в неё время и трафик, Stop её закрывает (время и трафик); соединения - по Acct-Session-Id.
	 */
	public static class CallNas
		extends Nas<NasConnection<Session>, DefaultServerSetup, CallRadiusProcessor>
	{
		private final int moduleId;

		public CallNas( DefaultServerSetup setup, int moduleId, CallRadiusProcessor processor, int id, CallNas oldNas, InetAddress nasIPAddress, String nasIdentifier,
						int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap<Object, NasConnection<Session>> connections, String script, NasConnectionInspector inspector )
		{
			super( setup, moduleId, processor, id, oldNas, nasIPAddress, nasIdentifier, vendorCode, conf, secret, connections, script, inspector );
			this.moduleId = moduleId;
		}

		@Override
		public NasConnection<Session> startConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, Date time )
		{
			Connection con = connectionSet.getConnection();
			Session session = new Session();
			session.setMid( moduleId );
			session.setNasId( getId() );
			session.setLoginName( request.getStringAttribute( -1, RadiusAttribute.TYPE_USER_NAME, "" ) );
			session.setFromNumber( request.getStringAttribute( -1, RadiusAttribute.TYPE_CALLING_STATION_ID, "" ) );
			session.setToNumber( request.getStringAttribute( -1, RadiusAttribute.TYPE_CALLED_STATION_ID, "" ) );
			Calendar start = Calendar.getInstance();
			start.setTime( time );
			session.setStartTime( start );
			session.setLogin( processor.getLogin( this, request, response, con, session.getLoginName() ) );
			if( session.getLogin() == null )
			{
				session.addLogInfo( "Login not found" );
				return null;
			}
			String query = "INSERT INTO " + ServerUtils.getModuleMonthTableName( "log_session", time, moduleId )
				+ " (lid, nas_id, session_start, from_number, to_number, status) VALUES (?, ?, ?, ?, ?, 0)";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setInt( 1, session.getLogin().getId() );
				ps.setInt( 2, getId() );
				ps.setTimestamp( 3, new Timestamp( time.getTime() ) );
				ps.setString( 4, session.getFromNumber() );
				ps.setString( 5, session.getToNumber() );
				ps.executeUpdate();
				session.setLogRecordId( ServerUtils.lastInsertId( ps ) );
			}
			catch( SQLException e )
			{
				logError( e );
				return null;
			}
			NasConnection<Session> result = new NasConnection<>( session, String.valueOf( request.getIntAttribute( -1, RadiusAttribute.TYPE_NAS_PORT, 0 ) ),
				request.getStringAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, "" ) );
			connections.put( result.getAcctSessionId(), result );
			return result;
		}

		@Override
		public NasConnection<Session> stopConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
		{
			NasConnection<Session> result = connections.remove( request.getStringAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, "" ) );
			if( result == null )
			{
				return null;
			}
			result.setStatus( NasConnection.Status.stopped );
			return writeSession( result, request, connectionSet, 1 );
		}

		@Override
		public NasConnection<Session> updateConnection( RadiusListenerWorker<?> req, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet )
		{
			NasConnection<Session> result = connections.get( request.getStringAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, "" ) );
			return result == null ? null : writeSession( result, request, connectionSet, 0 );
		}

		/**
		 * Время и трафик сессии из пакета - в её строку log_session_&lt;mid&gt;_&lt;yyyyMM&gt;, status 1 - закрыта.
		 */
		private NasConnection<Session> writeSession( NasConnection<Session> result, RadiusPacket request, ConnectionSet connectionSet, int status )
		{
			int time = request.getIntAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_TIME, 0 );
			String query = "UPDATE " + ServerUtils.getModuleMonthTableName( "log_session", result.session.getStartTime().getTime(), moduleId )
				+ " SET session_time=?, round_session_time=?, input_octets=?, output_octets=?, status=? WHERE id=?";
			try( PreparedStatement ps = connectionSet.getConnection().prepareStatement( query ) )
			{
				ps.setInt( 1, time );
				ps.setInt( 2, time );
				ps.setLong( 3, request.getIntAttribute( -1, RadiusAttribute.TYPE_ACCT_INPUT_OCTETS, 0 ) & 0xFFFFFFFFL );
				ps.setLong( 4, request.getIntAttribute( -1, RadiusAttribute.TYPE_ACCT_OUTPUT_OCTETS, 0 ) & 0xFFFFFFFFL );
				ps.setInt( 5, status );
				ps.setInt( 6, result.session.getLogRecordId() );
				ps.executeUpdate();
			}
			catch( SQLException e )
			{
				logError( e );
			}
			return result;
		}
	}

	static class CallNasList
		extends NasList<NasConnection<Session>, CallNas>
	{
		@Override
		protected CallNas newNas( DefaultServerSetup setup, int moduleId, RadiusProcessor<NasConnection<Session>, CallNas, ?> processor, int id, CallNas oldNas,
								  InetAddress nasIPAddress, String nasIdentifier, int vendor, ParameterMap config, byte[] secret,
								  ConcurrentMap<Object, NasConnection<Session>> connections, String script, NasConnectionInspector inspector, Object... params )
		{
			return new CallNas( setup, moduleId, (CallRadiusProcessor)processor, id, oldNas, nasIPAddress, nasIdentifier, vendor, config, secret, connections, script, inspector );
		}
	}
}
