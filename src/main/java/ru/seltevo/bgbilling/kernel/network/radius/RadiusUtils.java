package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Служебные функции RADIUS: пароли (RFC 2865 5.2), Message-Authenticator (RFC 3579) и журнал
 * пакетов log_server_&lt;mid&gt;_&lt;yyyyMM&gt;.
 */
public class RadiusUtils
{
	private static final Logger logger = LogManager.getLogger();

	/** Запись пакетов в журнал log_server_*. */
	public static volatile boolean logEnable = true;

	/**
	 * Проверка Message-Authenticator по исходным данным пакета.
	 *
	 * @return 1 - верен, 0 - атрибута нет, -1 - неверен
	 */
	public static int checkMessageAuthenticator( RadiusPacket request, ByteBuffer data, byte[] secret )
	{
		ByteBuffer bb = data.duplicate();
		bb.rewind();
		int length = bb.getShort( 2 ) & 0xFFFF;
		if( length > bb.limit() || length < RadiusPacket.HEADER_LENGTH )
		{
			return -1;
		}
		byte[] packet = new byte[length];
		bb.get( packet );

		// поиск атрибута 80 среди атрибутов пакета
		int pos = RadiusPacket.HEADER_LENGTH;
		int found = -1;
		while( pos + 2 <= length )
		{
			int type = packet[pos] & 0xFF;
			int len = packet[pos + 1] & 0xFF;
			if( len < 2 )
			{
				return -1;
			}
			if( type == RadiusAttribute.TYPE_MESSAGE_AUTHENTICATOR && len == 18 )
			{
				if( pos + len > length )
				{
					return -1;
				}
				found = pos + 2;
				break;
			}
			pos += len;
		}
		if( found < 0 )
		{
			return 0;
		}
		byte[] received = Arrays.copyOfRange( packet, found, found + 16 );
		Arrays.fill( packet, found, found + 16, (byte)0 );
		// для Accounting/CoA/Disconnect запроса поле аутентификатора при расчёте - нули
		if( request.getCode() == RadiusPacket.ACCOUNTING_REQUEST || request.getCode() == RadiusPacket.COA_REQUEST
			|| request.getCode() == RadiusPacket.DISCONNECT_REQUEST )
		{
			Arrays.fill( packet, 4, 20, (byte)0 );
		}
		try
		{
			Mac mac = Mac.getInstance( "HmacMD5" );
			mac.init( new SecretKeySpec( secret != null && secret.length > 0 ? secret : new byte[1], "HmacMD5" ) );
			byte[] expected = mac.doFinal( packet );
			return MessageDigest.isEqual( expected, received ) ? 1 : -1;
		}
		catch( NoSuchAlgorithmException | InvalidKeyException ex )
		{
			logger.error( ex.getMessage(), ex );
			return -1;
		}
	}

	/**
	 * Расшифровывает User-Password (атрибут 2) запроса и заменяет его строковым атрибутом с
	 * открытым паролем.
	 */
	public static void decryptPassword( RadiusPacket request, byte[] secret )
	{
		RadiusAttribute<?> attr = request.getAttribute( -1, RadiusAttribute.TYPE_USER_PASSWORD );
		if( attr == null || request.authenticator == null || secret == null )
		{
			return;
		}
		byte[] data = attr.getDataAsByteArray();
		if( data.length == 0 || data.length % 16 != 0 )
		{
			return;
		}
		try
		{
			byte[] result = cryptPassword( data, secret, request.authenticator, false );
			int end = result.length;
			while( end > 0 && result[end - 1] == 0 )
			{
				end--;
			}
			String password = new String( result, 0, end, StandardCharsets.UTF_8 );
			request.setAttribute( new RadiusAttributeString( -1, RadiusAttribute.TYPE_USER_PASSWORD, password ) );
		}
		catch( NoSuchAlgorithmException ex )
		{
			logger.error( ex.getMessage(), ex );
		}
	}

	/**
	 * Шифрует пароль для User-Password (RFC 2865 5.2).
	 */
	public static byte[] encryptPassword( String password, byte[] secret, byte[] authenticator )
		throws NoSuchAlgorithmException
	{
		byte[] pwd = password.getBytes( StandardCharsets.UTF_8 );
		int length = Math.max( 16, ( pwd.length + 15 ) / 16 * 16 );
		byte[] padded = Arrays.copyOf( pwd, length );
		return cryptPassword( padded, secret, authenticator, true );
	}

	private static byte[] cryptPassword( byte[] data, byte[] secret, byte[] authenticator, boolean encrypt )
		throws NoSuchAlgorithmException
	{
		MessageDigest md5 = MessageDigest.getInstance( "MD5" );
		byte[] result = new byte[data.length];
		byte[] prev = authenticator;
		for( int i = 0; i < data.length; i += 16 )
		{
			md5.reset();
			md5.update( secret );
			md5.update( prev );
			byte[] b = md5.digest();
			for( int j = 0; j < 16; j++ )
			{
				result[i + j] = (byte)( data[i + j] ^ b[j] );
			}
			prev = Arrays.copyOfRange( encrypt ? result : data, i, i + 16 );
		}
		return result;
	}

	private static String tableName( int moduleId, Date date )
	{
		return "log_server_" + moduleId + "_" + new SimpleDateFormat( "yyyyMM" ).format( date );
	}

	/**
	 * Записывает пакет в журнал log_server_&lt;mid&gt;_&lt;yyyyMM&gt;.
	 *
	 * @return код записи журнала или 0, если запись выключена или не удалась
	 */
	public static int insertToLog( DefaultServerSetup setup, int moduleId, RadiusPacket packet, Date date )
	{
		if( !logEnable )
		{
			return 0;
		}
		String table = tableName( moduleId, date );
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			ServerUtils.checkAndCreatePeriodicTableName( con, table, "CREATE TABLE " + table
				+ " ( id int NOT NULL AUTO_INCREMENT, dt datetime NOT NULL, requests mediumtext, PRIMARY KEY (id), KEY dt (dt) )" );
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " (dt, requests) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setTimestamp( 1, new Timestamp( date.getTime() ) );
				ps.setString( 2, packet.toString() );
				ps.executeUpdate();
				try( ResultSet rs = ps.getGeneratedKeys() )
				{
					int result = rs.next() ? rs.getInt( 1 ) : 0;
					if( !con.getAutoCommit() )
					{
						con.commit();
					}
					return result;
				}
			}
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
			return 0;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Дописывает пакет (обычно ответ) к записи журнала.
	 */
	public static void addToLog( DefaultServerSetup setup, int moduleId, RadiusPacket packet, Date date, int recordId )
	{
		if( !logEnable || recordId <= 0 )
		{
			return;
		}
		String table = tableName( moduleId, date );
		Connection con = setup.getDBConnectionFromPool();
		try( PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET requests=CONCAT(IFNULL(requests,''), ?) WHERE id=?" ) )
		{
			ps.setString( 1, "\n\n" + packet.toString() );
			ps.setInt( 2, recordId );
			ps.executeUpdate();
			if( !con.getAutoCommit() )
			{
				con.commit();
			}
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
