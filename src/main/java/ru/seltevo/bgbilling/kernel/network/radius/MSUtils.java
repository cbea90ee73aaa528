package ru.seltevo.bgbilling.kernel.network.radius;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

import ru.seltevo.common.Utils;

/**
 * Алгоритмы MS-CHAP v2 (RFC 2759) и ключи MPPE (RFC 3079).
 */
public class MSUtils
{
	private static final byte[] MAGIC1 = "Magic server to client signing constant".getBytes( StandardCharsets.US_ASCII );
	private static final byte[] MAGIC2 = "Pad to make it do more than one iteration".getBytes( StandardCharsets.US_ASCII );

	/**
	 * Проверяет NT-Response клиента MS-CHAP v2.
	 *
	 * @param authenticatorChallenge challenge сервера (16 байт)
	 * @param peerChallenge challenge клиента (16 байт)
	 * @param ntResponse ответ клиента (24 байта)
	 * @param userName имя пользователя
	 * @param password открытый пароль (используется, если passwordHash == null)
	 * @param passwordHash NT хеш пароля (MD4 от UTF-16LE пароля) или null
	 * @return строка подтверждения "S=...", либо null, если ответ неверен
	 */
	public static byte[] checkMSChapV2Password( byte[] authenticatorChallenge, byte[] peerChallenge, byte[] ntResponse, String userName, String password,
												byte[] passwordHash )
		throws GeneralSecurityException
	{
		if( passwordHash == null )
		{
			passwordHash = ntPasswordHash( password );
		}
		byte[] challenge = challengeHash( peerChallenge, authenticatorChallenge, userName );
		byte[] expected = challengeResponse( challenge, passwordHash );
		if( !MessageDigest.isEqual( expected, ntResponse ) )
		{
			return null;
		}
		return generateAuthenticatorResponse( passwordHash, ntResponse, peerChallenge, authenticatorChallenge, userName );
	}

	/**
	 * NT хеш пароля: MD4 от пароля в UTF-16LE.
	 */
	public static byte[] ntPasswordHash( String password )
	{
		byte[] pwd = ( password != null ? password : "" ).getBytes( StandardCharsets.UTF_16LE );
		return md4( pwd );
	}

	private static byte[] md4( byte[] data )
	{
		MD4Digest md4 = new MD4Digest();
		md4.update( data, 0, data.length );
		byte[] result = new byte[16];
		md4.doFinal( result, 0 );
		return result;
	}

	private static String stripDomain( String userName )
	{
		if( userName == null )
		{
			return "";
		}
		int pos = userName.indexOf( '\\' );
		return pos >= 0 ? userName.substring( pos + 1 ) : userName;
	}

	private static byte[] challengeHash( byte[] peerChallenge, byte[] authenticatorChallenge, String userName )
		throws GeneralSecurityException
	{
		MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
		sha.update( peerChallenge );
		sha.update( authenticatorChallenge );
		sha.update( stripDomain( userName ).getBytes( StandardCharsets.UTF_8 ) );
		return Arrays.copyOf( sha.digest(), 8 );
	}

	private static byte[] challengeResponse( byte[] challenge, byte[] passwordHash )
		throws GeneralSecurityException
	{
		byte[] zHash = Arrays.copyOf( passwordHash, 21 );
		byte[] result = new byte[24];
		for( int i = 0; i < 3; i++ )
		{
			byte[] key = desKey( Arrays.copyOfRange( zHash, i * 7, i * 7 + 7 ) );
			Cipher des = Cipher.getInstance( "DES/ECB/NoPadding" );
			des.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "DES" ) );
			System.arraycopy( des.doFinal( challenge ), 0, result, i * 8, 8 );
		}
		return result;
	}

	/** 7 байт ключа в 8 байт DES ключа (с битами чётности). */
	private static byte[] desKey( byte[] key7 )
	{
		byte[] key = new byte[8];
		key[0] = key7[0];
		key[1] = (byte)( ( key7[0] << 7 ) | ( ( key7[1] & 0xFF ) >>> 1 ) );
		key[2] = (byte)( ( key7[1] << 6 ) | ( ( key7[2] & 0xFF ) >>> 2 ) );
		key[3] = (byte)( ( key7[2] << 5 ) | ( ( key7[3] & 0xFF ) >>> 3 ) );
		key[4] = (byte)( ( key7[3] << 4 ) | ( ( key7[4] & 0xFF ) >>> 4 ) );
		key[5] = (byte)( ( key7[4] << 3 ) | ( ( key7[5] & 0xFF ) >>> 5 ) );
		key[6] = (byte)( ( key7[5] << 2 ) | ( ( key7[6] & 0xFF ) >>> 6 ) );
		key[7] = (byte)( key7[6] << 1 );
		for( int i = 0; i < 8; i++ )
		{
			int b = key[i] & 0xFE;
			int bits = Integer.bitCount( b );
			key[i] = (byte)( ( bits & 1 ) == 0 ? b | 1 : b );
		}
		return key;
	}

	private static byte[] generateAuthenticatorResponse( byte[] passwordHash, byte[] ntResponse, byte[] peerChallenge, byte[] authenticatorChallenge,
														 String userName )
		throws GeneralSecurityException
	{
		byte[] passwordHashHash = md4( passwordHash );
		MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
		sha.update( passwordHashHash );
		sha.update( ntResponse );
		sha.update( MAGIC1 );
		byte[] digest = sha.digest();

		byte[] challenge = challengeHash( peerChallenge, authenticatorChallenge, userName );
		sha.reset();
		sha.update( digest );
		sha.update( challenge );
		sha.update( MAGIC2 );
		digest = sha.digest();

		StringBuilder sb = new StringBuilder( 42 );
		sb.append( "S=" );
		for( byte b : digest )
		{
			sb.append( Utils.HEX[( b & 0xF0 ) >> 4] ).append( Utils.HEX[b & 0x0F] );
		}
		return sb.toString().getBytes( StandardCharsets.US_ASCII );
	}
}
