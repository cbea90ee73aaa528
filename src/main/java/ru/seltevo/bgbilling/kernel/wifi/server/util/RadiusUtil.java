package ru.seltevo.bgbilling.kernel.wifi.server.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * RADIUS клиент WiFi агента (агент выступает как NAS): авторизация абонентов портала и пакеты
 * учёта сессий. Параметры: radius.host, radius.auth.port (1812), radius.acct.port (1813),
 * radius.secret, radius.nas.ip, radius.timeout (мс, 3000), radius.retries (3).
 */
public class RadiusUtil
{
	private static final Logger log = LogManager.getLogger();

	private static final SecureRandom random = new SecureRandom();
	private final AtomicInteger identifier = new AtomicInteger( random.nextInt( 256 ) );

	private final String host;
	private final int authPort;
	private final int acctPort;
	private final byte[] secret;
	private final String nasIp;
	private final int timeout;
	private final int retries;

	public RadiusUtil()
	{
		ParameterMap setup = GlobalConfig.getGlobalConfig().getSetup();
		host = setup.get( "radius.host", "127.0.0.1" );
		authPort = setup.getInt( "radius.auth.port", 1812 );
		acctPort = setup.getInt( "radius.acct.port", 1813 );
		secret = setup.get( "radius.secret", "" ).getBytes( StandardCharsets.UTF_8 );
		String nas = setup.get( "radius.nas.ip", null );
		nasIp = Utils.notBlankString( nas ) ? nas.trim() : null;
		timeout = setup.getInt( "radius.timeout", 3000 );
		retries = Math.max( 1, setup.getInt( "radius.retries", 3 ) );
	}

	/**
	 * Access-Request с логином (login@realm при заданном realm), паролем и адресом клиента.
	 *
	 * @return ответ сервера или null, если ответа нет
	 */
	public RadiusPacket authUser( String login, String passwd, String ip, String realm, String acctSessionId )
		throws Exception
	{
		RadiusPacket request = new RadiusPacket( RadiusPacket.ACCESS_REQUEST, nextIdentifier() );
		byte[] authenticator = new byte[16];
		random.nextBytes( authenticator );
		request.setAuthenticator( authenticator );

		String userName = Utils.notBlankString( realm ) ? login + "@" + realm : login;
		request.setStringAttribute( -1, RadiusAttribute.TYPE_USER_NAME, userName );
		request.setByteAttribute( -1, RadiusAttribute.TYPE_USER_PASSWORD, RadiusUtils.encryptPassword( passwd, secret, authenticator ) );
		request.setByteAttribute( -1, RadiusAttribute.TYPE_FRAMED_IP_ADDRESS, ipBytes( ip ) );
		request.setStringAttribute( -1, RadiusAttribute.TYPE_CALLING_STATION_ID, ip );
		request.setStringAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, acctSessionId );
		setNas( request );

		return send( request, authPort );
	}

	/**
	 * Accounting-Request Start.
	 */
	public RadiusPacket sendStartPacket( String login, String ip, String acctSessionId )
		throws Exception
	{
		RadiusPacket request = accounting( RadiusAttribute.ACCT_STATUS_TYPE_START, login, ip, acctSessionId );
		return send( request, acctPort );
	}

	/**
	 * Accounting-Request Interim-Update со счётчиками сессии.
	 */
	public RadiusPacket sendUpdatePacket( String login, String ip, long inputBytes, long outputBytes, String acctSessionId, long startDate )
		throws Exception
	{
		RadiusPacket request = accounting( RadiusAttribute.ACCT_STATUS_TYPE_INTERIM_UPDATE, login, ip, acctSessionId );
		setCounters( request, inputBytes, outputBytes, startDate );
		return send( request, acctPort );
	}

	/**
	 * Accounting-Request Stop со счётчиками сессии.
	 */
	public RadiusPacket sendStopPacket( String login, String ip, long inputBytes, long outputBytes, String acctSessionId, long startDate )
		throws Exception
	{
		RadiusPacket request = accounting( RadiusAttribute.ACCT_STATUS_TYPE_STOP, login, ip, acctSessionId );
		setCounters( request, inputBytes, outputBytes, startDate );
		return send( request, acctPort );
	}

	/**
	 * Целое значение атрибута ответа (vendorCode &lt;= 0 - стандартный атрибут) или null.
	 */
	public Integer getIntAtrrubuteValue( RadiusPacket response, int vendorCode, int attrCode )
	{
		byte[] value = response.getByteAttribute( vendorCode > 0 ? vendorCode : -1, attrCode, null );
		if( value == null || value.length == 0 || value.length > 4 )
		{
			return null;
		}
		int result = 0;
		for( byte b : value )
		{
			result = (result << 8) | (b & 0xFF);
		}
		return result;
	}

	/**
	 * Строковое значение атрибута ответа (vendorCode &lt;= 0 - стандартный атрибут) или null.
	 */
	public String getStringAtrrubuteValue( RadiusPacket response, int vendorCode, int attrCode )
	{
		byte[] value = response.getByteAttribute( vendorCode > 0 ? vendorCode : -1, attrCode, null );
		return value != null ? new String( value, StandardCharsets.UTF_8 ) : null;
	}

	private RadiusPacket accounting( int statusType, String login, String ip, String acctSessionId )
		throws Exception
	{
		RadiusPacket request = new RadiusPacket( RadiusPacket.ACCOUNTING_REQUEST, nextIdentifier() );
		request.setIntAttribute( -1, RadiusAttribute.TYPE_ACCT_STATUS_TYPE, statusType );
		request.setStringAttribute( -1, RadiusAttribute.TYPE_USER_NAME, login );
		request.setByteAttribute( -1, RadiusAttribute.TYPE_FRAMED_IP_ADDRESS, ipBytes( ip ) );
		request.setStringAttribute( -1, RadiusAttribute.TYPE_CALLING_STATION_ID, ip );
		request.setStringAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, acctSessionId );
		setNas( request );
		return request;
	}

	private static void setCounters( RadiusPacket request, long inputBytes, long outputBytes, long startDate )
	{
		request.setIntAttribute( -1, RadiusAttribute.TYPE_ACCT_INPUT_OCTETS, (int)inputBytes );
		request.setIntAttribute( -1, RadiusAttribute.TYPE_ACCT_INPUT_GIGAWORDS, (int)(inputBytes >>> 32) );
		request.setIntAttribute( -1, RadiusAttribute.TYPE_ACCT_OUTPUT_OCTETS, (int)outputBytes );
		request.setIntAttribute( -1, RadiusAttribute.TYPE_ACCT_OUTPUT_GIGAWORDS, (int)(outputBytes >>> 32) );
		request.setIntAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_TIME, (int)Math.max( 0, (System.currentTimeMillis() - startDate) / 1000 ) );
	}

	private void setNas( RadiusPacket request )
	{
		if( nasIp != null )
		{
			request.setByteAttribute( -1, RadiusAttribute.TYPE_NAS_IP_ADDRESS, ipBytes( nasIp ) );
		}
	}

	private static byte[] ipBytes( String ip )
	{
		int value = WiFiUtil.getIp( ip );
		return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
	}

	private byte nextIdentifier()
	{
		return (byte)identifier.incrementAndGet();
	}

	/**
	 * Отправка запроса с повторами; ответ принимается только с тем же идентификатором и верным
	 * аутентификатором ответа (RFC 2865 3).
	 */
	private RadiusPacket send( RadiusPacket request, int port )
		throws Exception
	{
		byte[] data = request.toByteArray( secret );
		byte[] requestAuthenticator = Arrays.copyOfRange( data, 4, 20 );
		InetAddress address = InetAddress.getByName( host );
		try( DatagramSocket socket = new DatagramSocket() )
		{
			socket.setSoTimeout( timeout );
			byte[] buffer = new byte[RadiusPacket.MAX_LENGTH];
			for( int attempt = 0; attempt < retries; attempt++ )
			{
				socket.send( new DatagramPacket( data, data.length, address, port ) );
				long deadline = System.currentTimeMillis() + timeout;
				while( System.currentTimeMillis() < deadline )
				{
					DatagramPacket in = new DatagramPacket( buffer, buffer.length );
					try
					{
						socket.receive( in );
					}
					catch( SocketTimeoutException ex )
					{
						break;
					}
					if( in.getLength() < RadiusPacket.HEADER_LENGTH || buffer[1] != data[1] || !checkResponse( buffer, in.getLength(), requestAuthenticator ) )
					{
						log.warn( "Skip invalid RADIUS response from " + in.getSocketAddress() );
						continue;
					}
					return RadiusPacket.parse( ByteBuffer.wrap( buffer, 0, in.getLength() ) );
				}
			}
		}
		catch( IOException ex )
		{
			log.error( "error send RADIUS packet to " + host + ":" + port, ex );
			return null;
		}
		log.warn( "No RADIUS response from " + host + ":" + port );
		return null;
	}

	private boolean checkResponse( byte[] buffer, int length, byte[] requestAuthenticator )
		throws Exception
	{
		int declared = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
		if( declared < RadiusPacket.HEADER_LENGTH || declared > length )
		{
			return false;
		}
		MessageDigest md5 = MessageDigest.getInstance( "MD5" );
		md5.update( buffer, 0, 4 );
		md5.update( requestAuthenticator );
		md5.update( buffer, 20, declared - 20 );
		md5.update( secret );
		return MessageDigest.isEqual( md5.digest(), Arrays.copyOfRange( buffer, 4, 20 ) );
	}
}
