package ru.seltevo.bgbilling.kernel.network.radius.eap;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Состояние EAP диалога одной RADIUS сессии: выбранный метод, идентификатор сообщений, код
 * ошибки аутентификации и пакет с атрибутами авторизации для Access-Accept.
 */
public class EAPSession<N extends Nas<?, ?, ?>, P>
{
	private static final Logger log = LogManager.getLogger();

	/** Идентификатор следующего запроса сервера. */
	public byte identifier;

	/** Код ошибки последней аутентификации (0 - успех). */
	public int errorCode = 0;

	/** Пакет, в который авторизация кладёт атрибуты ответа. */
	public RadiusPacket acceptPacket;

	/** Атрибут User-Name запроса. */
	public RadiusAttribute<?> userNameAttribute;

	/** Итог: true - Success, false - Failure, null - диалог продолжается. */
	public Boolean result;

	protected EAPAuthenticator<N, P> authenticator;

	public EAPSession( RadiusAttribute<?> userNameAttribute )
	{
		this.userNameAttribute = userNameAttribute;
	}

	public EAPAuthenticator<N, P> getAuthenticator()
	{
		return authenticator;
	}

	public EAPMessage reject()
	{
		result = Boolean.FALSE;
		if( errorCode == 0 )
		{
			errorCode = 2;
		}
		return new EAPMessage( EAPMessage.CODE_FAILURE, identifier );
	}

	public EAPMessage accept()
	{
		result = Boolean.TRUE;
		return new EAPMessage( EAPMessage.CODE_SUCCESS, identifier );
	}

	/**
	 * Метод по типу EAP; null - метод не поддерживается.
	 */
	protected EAPAuthenticator<N, P> newAuthenticator( byte type )
	{
		switch( type )
		{
			case EAPMessage.TYPE_MSCHAPV2:
				return new EAPMSChapV2Authentificator<N, P>( this );
			case EAPMessage.TYPE_TLS:
				return EAPTLSAuthenticator.isEnabled() ? new EAPTLSAuthenticator<N, P>( this ) : null;
			default:
				return null;
		}
	}

	/**
	 * Обработка EAP ответа клиента; возвращает сообщение клиенту.
	 */
	public EAPMessage process( EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
							   RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId )
	{
		identifier = (byte)( eap.getIdentifier() + 1 );
		if( eap.getCode() != EAPMessage.CODE_RESPONSE )
		{
			return reject();
		}
		try
		{
			switch( eap.getType() )
			{
				case EAPMessage.TYPE_IDENTITY:
				{
					// первым предлагается TLS (если настроен), иначе MS-CHAP v2
					authenticator = newAuthenticator( EAPTLSAuthenticator.isEnabled() ? EAPMessage.TYPE_TLS : EAPMessage.TYPE_MSCHAPV2 );
					return authenticator.start();
				}
				case EAPMessage.TYPE_NAK:
				{
					byte[] desired = new byte[eap.getData().remaining()];
					eap.getData().get( desired );
					for( byte type : desired )
					{
						EAPAuthenticator<N, P> auth = newAuthenticator( type );
						if( auth != null && ( authenticator == null || auth.getAuthentificatorType() != authenticator.getAuthentificatorType() ) )
						{
							authenticator = auth;
							return authenticator.start();
						}
					}
					return reject();
				}
				default:
				{
					if( authenticator == null || authenticator.getAuthentificatorType() != eap.getType() )
					{
						return reject();
					}
					return authenticator.authenticate( eap, radiusSession, processor, req, nas, request, response, connectionSet, logRecordId );
				}
			}
		}
		catch( SSLException ex )
		{
			log.error( ex.getMessage(), ex );
			return reject();
		}
	}
}
