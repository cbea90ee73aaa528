package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPMessage;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * RADIUS сессия авторизации: одна на Access-Request либо на серию запросов с одним State
 * (EAP, Access-Challenge). Проверяет пароль способом, указанным в запросе (PAP, CHAP,
 * MS-CHAP v2, EAP).
 *
 * @param <N> NAS
 * @param <P> данные процессора
 */
public class RadiusSession<N extends Nas<?, ?, ?>, P>
	extends BGLogger
{
	private static final SecureRandom random = new SecureRandom();

	/** Ключ сессии по атрибуту State. */
	public static class State
	{
		private final byte[] value;
		private final int hash;

		public State( byte[] value )
		{
			this.value = value;
			this.hash = Arrays.hashCode( value );
		}

		public byte[] getValue()
		{
			return value;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals( Object obj )
		{
			return obj instanceof State && Arrays.equals( value, ( (State)obj ).value );
		}
	}

	public final N nas;

	/** Время (мс), после которого сессия удаляется из кэша. */
	public volatile long killTime;

	/** Значение атрибута State (null - без состояния). */
	public byte[] stateAttribute;

	/** Атрибут User-Name первого запроса. */
	public RadiusAttribute<?> userNameAttribute;

	/** Имя пользователя (User-Name). */
	public String userName;

	public Login login;
	public Contract contract;

	/** Код ошибки аутентификации/авторизации (0 - успех). */
	public int errorCode;

	/** Данные процессора. */
	public P data;

	/** EAP диалог (если запросы содержат EAP-Message). */
	public EAPSession<N, P> eapSession;

	public RadiusSession( N nas, RadiusPacket request, State state )
	{
		this.nas = nas;
		this.userNameAttribute = request.getAttribute( -1, RadiusAttribute.TYPE_USER_NAME );
		Object value = userNameAttribute != null ? userNameAttribute.getValue() : null;
		this.userName = value instanceof String ? (String)value : ( value instanceof byte[] ? new String( (byte[])value, StandardCharsets.UTF_8 ) : null );
		this.stateAttribute = state != null ? state.getValue() : null;
		// EAP диалог идёт через Access-Challenge: State нужен с первого запроса, чтобы процессор
		// сохранил сессию для следующих запросов
		if( this.stateAttribute == null && request.getAttribute( -1, RadiusAttribute.TYPE_EAP_MESSAGE ) != null )
		{
			this.stateAttribute = new byte[16];
			random.nextBytes( this.stateAttribute );
		}
	}

	public RadiusSession( N nas, RadiusPacket request )
	{
		this( nas, request, null );
	}

	/**
	 * Обработка Access-Request: EAP диалог, если в запросе есть EAP-Message, иначе
	 * аутентификация и авторизация процессором. Код ответа - Accept/Reject/Challenge.
	 */
	public void accessRequest( RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response,
							   ConnectionSet connectionSet, int logRecordId )
	{
		List<RadiusAttribute<?>> eapAttributes = request.getAttributes( -1, RadiusAttribute.TYPE_EAP_MESSAGE );
		if( eapAttributes != null && eapAttributes.size() > 0 )
		{
			eapRequest( eapAttributes, processor, req, nas, request, response, connectionSet, logRecordId );
			return;
		}
		errorCode = authentication( processor, req, nas, request, response, connectionSet, logRecordId );
		response.setCode( errorCode == 0 ? RadiusPacket.ACCESS_ACCEPT : RadiusPacket.ACCESS_REJECT );
	}

	private void eapRequest( List<RadiusAttribute<?>> eapAttributes, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
							 RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId )
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for( RadiusAttribute<?> ra : eapAttributes )
		{
			byte[] part = ra.getDataAsByteArray();
			buf.write( part, 0, part.length );
		}
		EAPMessage eap;
		try
		{
			eap = EAPMessage.parse( buf.toByteArray() );
		}
		catch( IllegalArgumentException ex )
		{
			getLogger().warn( "Bad EAP message: " + ex.getMessage() );
			response.setCode( RadiusPacket.ACCESS_REJECT );
			return;
		}
		if( eapSession == null )
		{
			eapSession = new EAPSession<N, P>( userNameAttribute );
		}
		EAPMessage out = eapSession.process( eap, this, processor, req, nas, request, response, connectionSet, logRecordId );

		if( out.getCode() == EAPMessage.CODE_SUCCESS )
		{
			response.setCode( RadiusPacket.ACCESS_ACCEPT );
			if( eapSession.acceptPacket != null )
			{
				response.addAttributes( eapSession.acceptPacket );
			}
			if( eapSession.getAuthenticator() != null )
			{
				byte[][] keys = eapSession.getAuthenticator().getMppeKeys();
				if( keys != null )
				{
					addMppeKeys( response, nas.getSecret(), request.authenticator, keys );
				}
			}
		}
		else if( out.getCode() == EAPMessage.CODE_FAILURE )
		{
			response.setCode( RadiusPacket.ACCESS_REJECT );
		}
		else
		{
			response.setCode( RadiusPacket.ACCESS_CHALLENGE );
		}
		byte[] eapBytes = out.toByteArray();
		for( int i = 0; i < eapBytes.length; i += 253 )
		{
			byte[] part = Arrays.copyOfRange( eapBytes, i, Math.min( eapBytes.length, i + 253 ) );
			response.addAttribute( new RadiusAttribute<>( -1, RadiusAttribute.TYPE_EAP_MESSAGE, ByteBuffer.wrap( part ) ) );
		}
		// значение вычисляется при записи пакета
		response.setAttribute( new RadiusAttribute<>( -1, RadiusAttribute.TYPE_MESSAGE_AUTHENTICATOR, ByteBuffer.wrap( new byte[16] ) ) );
	}

	/**
	 * MS-MPPE-Recv-Key/MS-MPPE-Send-Key (311:17/16), шифрование по RFC 2548 2.4.2.
	 */
	private void addMppeKeys( RadiusPacket response, byte[] secret, byte[] requestAuthenticator, byte[][] keys )
	{
		try
		{
			response.addAttribute( new RadiusAttribute<>( 311, 17, ByteBuffer.wrap( encryptMppeKey( keys[0], secret, requestAuthenticator ) ) ) );
			response.addAttribute( new RadiusAttribute<>( 311, 16, ByteBuffer.wrap( encryptMppeKey( keys[1], secret, requestAuthenticator ) ) ) );
		}
		catch( Exception ex )
		{
			logError( ex );
		}
	}

	private static byte[] encryptMppeKey( byte[] key, byte[] secret, byte[] requestAuthenticator )
		throws Exception
	{
		byte[] salt = new byte[2];
		random.nextBytes( salt );
		salt[0] |= (byte)0x80;
		int length = 1 + key.length;
		int padded = ( length + 15 ) / 16 * 16;
		byte[] plain = new byte[padded];
		plain[0] = (byte)key.length;
		System.arraycopy( key, 0, plain, 1, key.length );
		byte[] result = new byte[2 + padded];
		result[0] = salt[0];
		result[1] = salt[1];
		MessageDigest md5 = MessageDigest.getInstance( "MD5" );
		byte[] prev = null;
		for( int i = 0; i < padded; i += 16 )
		{
			md5.reset();
			md5.update( secret );
			if( prev == null )
			{
				md5.update( requestAuthenticator );
				md5.update( salt );
			}
			else
			{
				md5.update( prev );
			}
			byte[] b = md5.digest();
			for( int j = 0; j < 16; j++ )
			{
				result[2 + i + j] = (byte)( plain[i + j] ^ b[j] );
			}
			prev = Arrays.copyOfRange( result, 2 + i, 2 + i + 16 );
		}
		return result;
	}

	/**
	 * Аутентификация и авторизация процессором.
	 *
	 * @return 0 - успех, иначе код ошибки
	 */
	public int authentication( RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response,
							   ConnectionSet connectionSet, int logRecordId )
	{
		return processor.authentication( req, nas, this, request, response, connectionSet, logRecordId );
	}

	/**
	 * Проверка пароля способом, указанным в запросе: EAP метод, MS-CHAP v2, CHAP или PAP.
	 *
	 * @param openPassw пароль из базы
	 */
	public boolean checkPassword( N nas, RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator )
	{
		if( openPassw == null )
		{
			openPassw = "";
		}
		if( eapSession != null && eapSession.getAuthenticator() != null )
		{
			return eapSession.getAuthenticator().checkPassword( request, response, openPassw, secret, authenticator );
		}

		// MS-CHAP v2: MS-CHAP-Challenge (311:11) и MS-CHAP2-Response (311:25)
		RadiusAttribute<?> msChallenge = request.getAttribute( 311, 11 );
		RadiusAttribute<?> msResponse = request.getAttribute( 311, 25 );
		if( msChallenge != null && msResponse != null )
		{
			byte[] resp = msResponse.getDataAsByteArray();
			if( resp.length < 50 )
			{
				return false;
			}
			byte ident = resp[0];
			byte[] peerChallenge = Arrays.copyOfRange( resp, 2, 18 );
			byte[] ntResponse = Arrays.copyOfRange( resp, 26, 50 );
			try
			{
				byte[] auth = MSUtils.checkMSChapV2Password( msChallenge.getDataAsByteArray(), peerChallenge, ntResponse, userName, openPassw, null );
				if( auth == null )
				{
					return false;
				}
				byte[] success = new byte[auth.length + 1];
				success[0] = ident;
				System.arraycopy( auth, 0, success, 1, auth.length );
				response.setAttribute( new RadiusAttribute<>( 311, 26, ByteBuffer.wrap( success ) ) );
				return true;
			}
			catch( Exception ex )
			{
				logError( ex );
				return false;
			}
		}

		// CHAP: CHAP-Password = ident + MD5(ident + пароль + challenge)
		RadiusAttribute<?> chap = request.getAttribute( -1, RadiusAttribute.TYPE_CHAP_PASSWORD );
		if( chap != null )
		{
			byte[] chapData = chap.getDataAsByteArray();
			if( chapData.length != 17 )
			{
				return false;
			}
			RadiusAttribute<?> challengeAttr = request.getAttribute( -1, RadiusAttribute.TYPE_CHAP_CHALLENGE );
			byte[] challenge = challengeAttr != null ? challengeAttr.getDataAsByteArray() : authenticator;
			try
			{
				MessageDigest md5 = MessageDigest.getInstance( "MD5" );
				md5.update( chapData[0] );
				md5.update( openPassw.getBytes( StandardCharsets.UTF_8 ) );
				md5.update( challenge );
				return MessageDigest.isEqual( md5.digest(), Arrays.copyOfRange( chapData, 1, 17 ) );
			}
			catch( Exception ex )
			{
				logError( ex );
				return false;
			}
		}

		// PAP: пароль расшифрован при приёме пакета
		RadiusAttribute<?> pap = request.getAttribute( -1, RadiusAttribute.TYPE_USER_PASSWORD );
		if( pap != null )
		{
			Object value = pap.getValue();
			String password = value instanceof String ? (String)value : new String( pap.getDataAsByteArray(), StandardCharsets.UTF_8 );
			return openPassw.equals( password );
		}
		return false;
	}

	/**
	 * Строковое значение атрибута User-Name.
	 */
	public String getUserName()
	{
		return userName;
	}
}
