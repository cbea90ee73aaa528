package seltevo.billing.server.radius.auth.eap.tls;

/**
 * Описание TLS записей для отладочного лога: тип, версия, длина и, для рукопожатия, типы
 * сообщений.
 */
public class TLSLogHelper
{
	private static String contentType( int type )
	{
		switch( type )
		{
			case 20:
				return "ChangeCipherSpec";
			case 21:
				return "Alert";
			case 22:
				return "Handshake";
			case 23:
				return "ApplicationData";
			default:
				return "Unknown(" + type + ")";
		}
	}

	private static String handshakeType( int type )
	{
		switch( type )
		{
			case 0:
				return "HelloRequest";
			case 1:
				return "ClientHello";
			case 2:
				return "ServerHello";
			case 11:
				return "Certificate";
			case 12:
				return "ServerKeyExchange";
			case 13:
				return "CertificateRequest";
			case 14:
				return "ServerHelloDone";
			case 15:
				return "CertificateVerify";
			case 16:
				return "ClientKeyExchange";
			case 20:
				return "Finished";
			default:
				return "Unknown(" + type + ")";
		}
	}

	/**
	 * Разбор последовательности TLS записей в строку.
	 */
	public static String trace( byte[] data )
	{
		StringBuilder sb = new StringBuilder( "TLS" );
		if( data == null )
		{
			return sb.append( " null" ).toString();
		}
		sb.append( " (" ).append( data.length ).append( " bytes)" );
		int pos = 0;
		while( pos + 5 <= data.length )
		{
			int type = data[pos] & 0xFF;
			int major = data[pos + 1] & 0xFF;
			int minor = data[pos + 2] & 0xFF;
			int length = ( ( data[pos + 3] & 0xFF ) << 8 ) | ( data[pos + 4] & 0xFF );
			sb.append( "\n  record " ).append( contentType( type ) ).append( " version " ).append( major ).append( '.' ).append( minor ).append( " length " )
				.append( length );
			int body = pos + 5;
			int end = Math.min( data.length, body + length );
			if( type == 22 )
			{
				int p = body;
				while( p + 4 <= end )
				{
					int hsType = data[p] & 0xFF;
					int hsLength = ( ( data[p + 1] & 0xFF ) << 16 ) | ( ( data[p + 2] & 0xFF ) << 8 ) | ( data[p + 3] & 0xFF );
					sb.append( "\n    " ).append( handshakeType( hsType ) ).append( " length " ).append( hsLength );
					p += 4 + hsLength;
				}
			}
			pos = body + length;
		}
		if( pos < data.length )
		{
			sb.append( "\n  " ).append( data.length - pos ).append( " bytes of incomplete record" );
		}
		return sb.toString();
	}
}
