package ru.seltevo.bgbilling.kernel.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.radius.Antispam;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.ContractCardTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.AbstractRadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.AccountingSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListener;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.call.server.CallRadiusProcessor;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * The RADIUS authentication listener answers Access-Requests that a NAS (played by the test
 * over loopback) sends: the dial-up checks of AbstractRadiusProcessor (login status, password, contract
 * status, balance) decide Accept or Reject, and the answer carries the Response Authenticator of
 * RFC 2865 made with the NAS secret. Only the login directory of the dial-up module is played by the
 * test processor below; the contracts are made through ContractService.
 */
public class RadiusAuthTest
	extends ServerTestBase
{
	private static final byte[] SECRET = "testing123".getBytes( StandardCharsets.US_ASCII );
	private static final String NAS_ID = "radius-test-nas";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static RadiusListener<TestNas> listener;
	private static int port;
	/** Authentication and accounting of the dial-up module's own processor (module 1, its NAS in nas_1). */
	private static RadiusListener<CallRadiusProcessor.CallNas> callListener;
	private static int callPort;
	private static byte nextId;

	/** The login directory of the dial-up module: user name -> login of a contract. */
	private static final Map<String, Login> LOGINS = new ConcurrentHashMap<>();

	static class TestNas
		extends Nas<NasConnection<AccountingSession>, DefaultServerSetup, TestProcessor>
	{
		TestNas( DefaultServerSetup setup, int moduleId, TestProcessor processor, int id, TestNas oldNas, InetAddress nasIPAddress, String nasIdentifier,
				 int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap<Object, NasConnection<AccountingSession>> connections, String script,
				 NasConnectionInspector inspector )
		{
			super( setup, moduleId, processor, id, oldNas, nasIPAddress, nasIdentifier, vendorCode, conf, secret, connections, script, inspector );
		}
	}

	static class TestNasList
		extends NasList<NasConnection<AccountingSession>, TestNas>
	{
		@Override
		protected TestNas newNas( DefaultServerSetup setup, int moduleId, ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor<NasConnection<AccountingSession>, TestNas, ?> processor,
								  int id, TestNas oldNas, InetAddress nasIPAddress, String nasIdentifier, int vendor, ParameterMap config, byte[] secret,
								  ConcurrentMap<Object, NasConnection<AccountingSession>> connections, String script, NasConnectionInspector inspector, Object... params )
		{
			return new TestNas( setup, moduleId, (TestProcessor)processor, id, oldNas, nasIPAddress, nasIdentifier, vendor, config, secret, connections, script, inspector );
		}
	}

	static class TestProcessor
		extends AbstractRadiusProcessor<NasConnection<AccountingSession>, TestNas, Object>
	{
		TestProcessor( Setup setup )
			throws BGException
		{
			super( setup, "radiustest", 0, new TestNasList() );
		}

		@Override
		protected Login getLogin( TestNas nas, RadiusPacket req, RadiusPacket answ, Connection con, String userName )
		{
			return userName != null ? LOGINS.get( userName ) : null;
		}

		@Override
		protected Login getLogin( Connection con, int contractId, Card card )
		{
			return null;
		}

		@Override
		protected LocalEvent newRadiusAuthenticationEvent( RadiusPacket rp, RadiusPacket response, RadiusSession<TestNas, Object> session, int logRecordId )
		{
			return new LocalEvent( moduleId, session.contract.getId(), 0 )
			{
			};
		}

		@Override
		protected RadiusSession<TestNas, Object> newRadiusSession( Connection con, TestNas nas, RadiusPacket request, RadiusSession.State state )
		{
			return new RadiusSession<>( nas, request, state );
		}

		@Override
		protected int authorization( RadiusListenerWorker<?> req, TestNas nas, RadiusSession<TestNas, Object> radiusSession, RadiusPacket request,
									 RadiusPacket response, ConnectionSet connectionSet, int logRecordId, ContractManager contractManager, Contract contract,
									 Object subject, String login )
		{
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
			return "";
		}
	}

	@BeforeClass
	public static void startListener()
		throws Exception
	{
		Setup setup = Setup.getSetup();
		RadiusDictionary.reload();
		Antispam.initAntispam( setup );

		TestProcessor processor = new TestProcessor( setup );
		processor.getNasList().setNas( setup, 0, processor, 1, InetAddress.getByName( "127.0.0.1" ), NAS_ID, SECRET, 0, "", null );

		try( DatagramSocket probe = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ) ) )
		{
			port = probe.getLocalPort();
		}
		listener = new RadiusListener<>( "127.0.0.1", port, 64 * 1024, 0, processor, RadiusListener.Mode.authentication, setup, null, 2, 8, Boolean.FALSE );
		listener.init();
		listener.startListener();

		ok( action( "call", "UpdateNasInfo" ).setModuleId( 1 ).setAttribute( "id", 0 ).setAttribute( "title", NAS_ID ).setAttribute( "secret", new String( SECRET ) )
			.setAttribute( "addr", "127.0.0.1" ).setAttribute( "comment", "" ) );
		try( DatagramSocket probe = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ) ) )
		{
			callPort = probe.getLocalPort();
		}
		callListener = new RadiusListener<>( "127.0.0.1", callPort, 64 * 1024, 0, new CallRadiusProcessor( setup, 1 ), RadiusListener.Mode.both, setup, null, 2, 8, Boolean.FALSE );
		callListener.init();
		callListener.startListener();
	}

	@AfterClass
	public static void stopListener()
	{
		if( listener != null )
		{
			listener.shutdown();
		}
		if( callListener != null )
		{
			callListener.shutdown();
		}
	}

	private static int newContract( String title )
		throws Exception
	{
		ContractCreateData data = new ContractCreateData();
		data.setPatternId( 0 );
		data.setTitle( title );
		data.setDateFrom( new Date() );
		return port( ContractService.class ).contractCreate( data );
	}

	private static Login login( int id, int contractId, String password, boolean status )
	{
		Login login = new Login( id );
		login.setContractId( contractId );
		login.setPswd( password );
		login.setStatus( status );
		return login;
	}

	private static void attribute( ByteArrayOutputStream out, int type, byte[] value )
	{
		out.write( type );
		out.write( value.length + 2 );
		out.write( value, 0, value.length );
	}

	private static byte[] md5( byte[]... parts )
		throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance( "MD5" );
		for( byte[] part : parts )
		{
			md5.update( part );
		}
		return md5.digest();
	}

	/** User-Password of RFC 2865 5.2: the password in 16 byte blocks XOR MD5(secret + previous block). */
	private static byte[] hidePassword( String password, byte[] secret, byte[] authenticator )
		throws Exception
	{
		byte[] plain = password.getBytes( StandardCharsets.UTF_8 );
		byte[] padded = Arrays.copyOf( plain, Math.max( 16, ( plain.length + 15 ) / 16 * 16 ) );
		byte[] result = new byte[padded.length];
		byte[] previous = authenticator;
		for( int i = 0; i < padded.length; i += 16 )
		{
			byte[] b = md5( secret, previous );
			for( int j = 0; j < 16; j++ )
			{
				result[i + j] = (byte)( padded[i + j] ^ b[j] );
			}
			previous = Arrays.copyOfRange( result, i, i + 16 );
		}
		return result;
	}

	/** What the listener answered: code and Reply-Message, after the Response Authenticator was checked. */
	private static class Answer
	{
		int code;
		String replyMessage;
		String framedIp;
	}

	/** Sends an Access-Request as the NAS does and checks the answer's Response Authenticator; null if no answer came. */
	private static Answer accessRequest( String user, String password, byte[] secret )
		throws Exception
	{
		return accessRequest( port, user, password, secret );
	}

	private static Answer accessRequest( int to, String user, String password, byte[] secret )
		throws Exception
	{
		byte id = ++nextId;
		byte[] authenticator = new byte[16];
		RANDOM.nextBytes( authenticator );

		ByteArrayOutputStream attributes = new ByteArrayOutputStream();
		attribute( attributes, 1, user.getBytes( StandardCharsets.UTF_8 ) );
		attribute( attributes, 2, hidePassword( password, secret, authenticator ) );
		attribute( attributes, 32, NAS_ID.getBytes( StandardCharsets.US_ASCII ) );
		attribute( attributes, 4, new byte[] { 127, 0, 0, 1 } );
		byte[] attrs = attributes.toByteArray();

		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		int length = 20 + attrs.length;
		packet.write( 1 );
		packet.write( id );
		packet.write( length >> 8 );
		packet.write( length & 0xFF );
		packet.write( authenticator, 0, 16 );
		packet.write( attrs, 0, attrs.length );
		byte[] data = packet.toByteArray();

		try( DatagramSocket socket = new DatagramSocket() )
		{
			socket.setSoTimeout( 5000 );
			socket.send( new DatagramPacket( data, data.length, InetAddress.getByName( "127.0.0.1" ), to ) );
			DatagramPacket reply = new DatagramPacket( new byte[4096], 4096 );
			try
			{
				socket.receive( reply );
			}
			catch( SocketTimeoutException e )
			{
				return null;
			}
			byte[] answer = Arrays.copyOf( reply.getData(), reply.getLength() );

			assertEquals( id, answer[1] );
			int answerLength = ( ( answer[2] & 0xFF ) << 8 ) | ( answer[3] & 0xFF );
			assertEquals( answer.length, answerLength );
			// ResponseAuth = MD5(Code + ID + Length + RequestAuth + Attributes + Secret)
			byte[] expected = md5( Arrays.copyOfRange( answer, 0, 4 ), authenticator, Arrays.copyOfRange( answer, 20, answer.length ), SECRET );
			assertArrayEquals( "Response Authenticator", expected, Arrays.copyOfRange( answer, 4, 20 ) );

			Answer result = new Answer();
			result.code = answer[0];
			for( int i = 20; i + 1 < answer.length; i += answer[i + 1] & 0xFF )
			{
				if( answer[i] == 18 )
				{
					result.replyMessage = new String( answer, i + 2, ( answer[i + 1] & 0xFF ) - 2, StandardCharsets.UTF_8 );
				}
				if( answer[i] == 8 )
				{
					result.framedIp = InetAddress.getByAddress( Arrays.copyOfRange( answer, i + 2, i + 6 ) ).getHostAddress();
				}
				if( ( answer[i + 1] & 0xFF ) < 2 )
				{
					break;
				}
			}
			return result;
		}
	}

	@Test
	public void loginOfAnOpenContractIsAcceptedWithItsPassword()
		throws Exception
	{
		String user = "rad" + System.nanoTime();
		int contractId = newContract( "RAD-" + System.nanoTime() );
		LOGINS.put( user, login( 1, contractId, "dialup-pass-longer-than-16", true ) );

		Answer answer = accessRequest( user, "dialup-pass-longer-than-16", SECRET );
		assertEquals( RadiusPacket.ACCESS_ACCEPT, answer.code );
		assertNull( answer.replyMessage );
	}

	@Test
	public void rejectsCarryTheErrorCode()
		throws Exception
	{
		String user = "rad" + System.nanoTime();
		int contractId = newContract( "RAD-" + System.nanoTime() );
		LOGINS.put( user, login( 2, contractId, "secret", true ) );
		String locked = "rad" + System.nanoTime();
		LOGINS.put( locked, login( 3, contractId, "secret", false ) );

		// 2 - wrong password, 14 - no such login, 26 - login locked (Reply-Message of executeError)
		Answer answer = accessRequest( user, "wrong", SECRET );
		assertEquals( RadiusPacket.ACCESS_REJECT, answer.code );
		assertEquals( "2", answer.replyMessage );

		answer = accessRequest( "nosuch" + System.nanoTime(), "secret", SECRET );
		assertEquals( RadiusPacket.ACCESS_REJECT, answer.code );
		assertEquals( "14", answer.replyMessage );

		answer = accessRequest( locked, "secret", SECRET );
		assertEquals( RadiusPacket.ACCESS_REJECT, answer.code );
		assertEquals( "26", answer.replyMessage );

		// the password hidden with another secret does not match
		answer = accessRequest( user, "secret", "othersecret".getBytes( StandardCharsets.US_ASCII ) );
		assertEquals( RadiusPacket.ACCESS_REJECT, answer.code );
		assertEquals( "2", answer.replyMessage );

		// 4 - the balance (0) is below the limit set on the contract card
		assertEquals( RadiusPacket.ACCESS_ACCEPT, accessRequest( user, "secret", SECRET ).code );
		port( ContractLimitService.class ).updateContractLimitPeriod( contractId, new BigDecimal( "100" ), 0, "radius test" );
		answer = accessRequest( user, "secret", SECRET );
		assertEquals( RadiusPacket.ACCESS_REJECT, answer.code );
		assertEquals( "4", answer.replyMessage );
	}

	/** Sends an Accounting-Request of the NAS (Request Authenticator of RFC 2866) to the dial-up processor; true if it answered. */
	private static boolean accountingRequest( int statusType, String user, String sessionId, int sessionTime )
		throws Exception
	{
		ByteArrayOutputStream attributes = new ByteArrayOutputStream();
		attribute( attributes, 1, user.getBytes( StandardCharsets.UTF_8 ) );
		attribute( attributes, 32, NAS_ID.getBytes( StandardCharsets.US_ASCII ) );
		attribute( attributes, 40, ByteBuffer.allocate( 4 ).putInt( statusType ).array() );
		attribute( attributes, 44, sessionId.getBytes( StandardCharsets.US_ASCII ) );
		attribute( attributes, 46, ByteBuffer.allocate( 4 ).putInt( sessionTime ).array() );
		byte[] attrs = attributes.toByteArray();
		ByteBuffer packet = ByteBuffer.allocate( 20 + attrs.length ).put( (byte)4 ).put( ++nextId ).putShort( (short)( 20 + attrs.length ) );
		packet.put( md5( Arrays.copyOf( packet.array(), 4 ), new byte[16], attrs, SECRET ) ).put( attrs );
		try( DatagramSocket socket = new DatagramSocket() )
		{
			socket.setSoTimeout( 5000 );
			socket.send( new DatagramPacket( packet.array(), packet.capacity(), InetAddress.getByName( "127.0.0.1" ), callPort ) );
			DatagramPacket reply = new DatagramPacket( new byte[4096], 4096 );
			socket.receive( reply );
			return reply.getData()[0] == RadiusPacket.ACCOUNTING_RESPONSE;
		}
	}

	/** A login of the dial-up module made as the contract card makes it; returns its id. */
	private static int callLogin( int cid, String password, String alias, String date1, String date2 )
		throws Exception
	{
		Request request = action( "call", "UpdateLogin" ).setModuleId( 1 ).setContractId( cid ).setAttribute( "lid", 0 ).setAttribute( "password", password )
			.setAttribute( "alias", alias ).setAttribute( "date1", date1 ).setAttribute( "date2", date2 );
		return Integer.parseInt( ok( request ).getDocumentElement().getAttribute( "id" ) );
	}

	@Test
	public void dialUpLoginIsAcceptedByNumberOrAliasWithItsAddressWhileOpen()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "RCALL-" + System.nanoTime() );
		String today = TimeUtils.formatDate( new Date() );
		String alias = "dial" + System.nanoTime();
		int lid = callLogin( cid, "dial-pass", alias, today, "" );
		ok( action( "call", "IPAddressUpdate" ).setModuleId( 1 ).setContractId( cid ).setAttribute( "lid", lid ).setAttribute( "values", "10.9.0.7:default:" + today + "-null" ) );
		String number = XMLUtils.selectElement( ok( action( "call", "GetLogin" ).setModuleId( 1 ).setContractId( cid ).setAttribute( "lid", lid ) ), "/data/login" ).getAttribute( "login" );

		Answer answer = accessRequest( callPort, number, "dial-pass", SECRET );
		assertEquals( RadiusPacket.ACCESS_ACCEPT, answer.code );
		assertEquals( "10.9.0.7", answer.framedIp );
		assertEquals( RadiusPacket.ACCESS_ACCEPT, accessRequest( callPort, alias, "dial-pass", SECRET ).code );

		// a login whose period is over is no login any more: 14
		String closed = "closed" + System.nanoTime();
		callLogin( cid, "dial-pass", closed, "01.01.2020", "31.12.2020" );
		answer = accessRequest( callPort, closed, "dial-pass", SECRET );
		assertEquals( RadiusPacket.ACCESS_REJECT, answer.code );
		assertEquals( "14", answer.replyMessage );
	}

	@Test
	public void accountingStartInterimAndStopMakeTheLoginSessionOfTheCardReport()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "RACC-" + System.nanoTime() );
		String today = TimeUtils.formatDate( new Date() );
		String alias = "acct" + System.nanoTime();
		int lid = callLogin( cid, "acct-pass", alias, today, "" );
		Request amount = action( "call", "LoginsAmount" ).setModuleId( 1 ).setContractId( cid ).setAttribute( "contentType", "xml" )
			.setAttribute( "date1", today ).setAttribute( "date2", today );

		assertTrue( accountingRequest( 1, alias, alias, 0 ) );
		// Interim-Update writes the time of the open session
		assertTrue( accountingRequest( 3, alias, alias, 60 ) );
		assertEquals( "60", XMLUtils.selectElement( ok( amount ), "//table/data/row[@id='" + lid + "']" ).getAttribute( "f2" ) );
		assertTrue( accountingRequest( 2, alias, alias, 125 ) );

		Element row = XMLUtils.selectElement( ok( amount ), "//table/data/row[@id='" + lid + "']" );
		assertEquals( "1", row.getAttribute( "f1" ) );
		assertEquals( "125", row.getAttribute( "f2" ) );
	}
}
