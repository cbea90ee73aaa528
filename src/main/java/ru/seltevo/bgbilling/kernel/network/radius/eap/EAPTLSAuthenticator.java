package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import seltevo.billing.server.radius.auth.eap.tls.AbstractTLSTunnel;
import seltevo.billing.server.radius.auth.eap.tls.TLSTunnel;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * EAP-TLS (RFC 5216): TLS рукопожатие в EAP сообщениях с фрагментацией. Включается, если
 * найден файл хранилища ключей (auth.keystore.file).
 */
public class EAPTLSAuthenticator<N extends Nas<?, ?, ?>, P>
	implements EAPAuthenticator<N, P>
{
	private static final Logger log = LogManager.getLogger();

	private static final int FLAG_LENGTH = 0x80;
	private static final int FLAG_MORE = 0x40;
	private static final int FLAG_START = 0x20;

	private static final int FRAGMENT_SIZE = 1000;

	private static volatile TLSTunnel.Context context;
	private static volatile boolean enabled;

	/**
	 * Инициализация TLS контекста по конфигурации.
	 */
	public static void init( Preferences setup )
	{
		try
		{
			java.io.File file = new java.io.File( setup.get( "auth.keystore.file", ".keystore" ) );
			if( file.isFile() )
			{
				context = new TLSTunnel.Context( setup, null, setup.getInt( "eap.tls.need.client.auth", 1 ) > 0 );
				enabled = true;
			}
			else
			{
				enabled = false;
			}
		}
		catch( Exception ex )
		{
			log.error( ex.getMessage(), ex );
			enabled = false;
		}
	}

	public static boolean isEnabled()
	{
		return enabled && context != null;
	}

	private final EAPSession<N, P> session;
	private TLSTunnel tunnel;
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	private byte[] output;
	private int outputPosition;
	private boolean established;

	public EAPTLSAuthenticator( EAPSession<N, P> session )
	{
		this.session = session;
	}

	@Override
	public EAPMessage start()
	{
		tunnel = context.createTunnel();
		return new EAPMessage( EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_TLS, ByteBuffer.wrap( new byte[] { (byte)FLAG_START } ) );
	}

	@Override
	public EAPMessage authenticate( EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
									RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId )
		throws SSLException
	{
		ByteBuffer data = eap.getData();
		if( data.remaining() < 1 )
		{
			return session.reject();
		}
		int flags = data.get() & 0xFF;
		if( ( flags & FLAG_LENGTH ) != 0 && data.remaining() >= 4 )
		{
			data.getInt();
		}
		byte[] fragment = new byte[data.remaining()];
		data.get( fragment );

		// ACK на наш фрагмент - отправка следующего
		if( fragment.length == 0 && output != null && outputPosition < output.length )
		{
			return nextFragment();
		}
		input.write( fragment, 0, fragment.length );
		if( ( flags & FLAG_MORE ) != 0 )
		{
			// ACK фрагмента клиента
			return new EAPMessage( EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_TLS, ByteBuffer.wrap( new byte[] { 0 } ) );
		}

		if( established && fragment.length == 0 )
		{
			// клиент подтвердил завершение рукопожатия
			return finish( radiusSession, processor, req, nas, request, connectionSet, logRecordId );
		}

		try
		{
			tunnel.putPacketBuffer( input.toByteArray() );
			input.reset();
			AbstractTLSTunnel.State state = tunnel.handshake();
			if( state == AbstractTLSTunnel.State.handshake_error )
			{
				return session.reject();
			}
			established = state == AbstractTLSTunnel.State.established;
			byte[] out = tunnel.getPacketOutputBuffer();
			if( out.length > 0 )
			{
				output = out;
				outputPosition = 0;
				return nextFragment();
			}
			if( established )
			{
				return finish( radiusSession, processor, req, nas, request, connectionSet, logRecordId );
			}
			return new EAPMessage( EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_TLS, ByteBuffer.wrap( new byte[] { 0 } ) );
		}
		catch( SSLException ex )
		{
			throw ex;
		}
		catch( IOException ex )
		{
			throw new SSLException( ex );
		}
	}

	private EAPMessage finish( RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas, RadiusPacket request,
							   ConnectionSet connectionSet, int logRecordId )
	{
		session.acceptPacket = new RadiusPacket( (byte)0, (byte)0 );
		int errorCode = radiusSession.authentication( processor, req, nas, request, session.acceptPacket, connectionSet, logRecordId );
		session.errorCode = errorCode;
		return errorCode == 0 ? session.accept() : session.reject();
	}

	private EAPMessage nextFragment()
	{
		int remaining = output.length - outputPosition;
		boolean first = outputPosition == 0;
		boolean more = remaining > FRAGMENT_SIZE;
		int size = Math.min( remaining, FRAGMENT_SIZE );
		boolean withLength = first && more;
		ByteBuffer bb = ByteBuffer.allocate( 1 + ( withLength ? 4 : 0 ) + size );
		bb.put( (byte)( ( withLength ? FLAG_LENGTH : 0 ) | ( more ? FLAG_MORE : 0 ) ) );
		if( withLength )
		{
			bb.putInt( output.length );
		}
		bb.put( output, outputPosition, size );
		outputPosition += size;
		return new EAPMessage( EAPMessage.CODE_REQUEST, session.identifier, EAPMessage.TYPE_TLS, bb );
	}

	@Override
	public boolean checkPassword( RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator )
	{
		// клиент подтверждён сертификатом
		return established;
	}

	@Override
	public byte getAuthentificatorType()
	{
		return EAPMessage.TYPE_TLS;
	}

	@Override
	public byte[][] getMppeKeys()
	{
		byte[] key = tunnel != null && established ? tunnel.getKeyMaterial() : null;
		if( key == null || key.length < 64 )
		{
			return null;
		}
		return new byte[][] { Arrays.copyOfRange( key, 0, 32 ), Arrays.copyOfRange( key, 32, 64 ) };
	}
}
