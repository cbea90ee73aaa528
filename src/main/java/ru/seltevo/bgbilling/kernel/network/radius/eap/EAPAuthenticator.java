package ru.seltevo.bgbilling.kernel.network.radius.eap;

import javax.net.ssl.SSLException;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Метод аутентификации EAP.
 */
public interface EAPAuthenticator<N extends Nas<?, ?, ?>, P>
{
	/**
	 * Первый запрос метода.
	 */
	public EAPMessage start();

	/**
	 * Обработка ответа клиента; возвращает следующее сообщение клиенту.
	 */
	public EAPMessage authenticate( EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor, RadiusListenerWorker<N> req, N nas,
									RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId )
		throws SSLException;

	/**
	 * Проверка пароля в рамках метода (вызывается при аутентификации логина).
	 */
	public boolean checkPassword( RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte[] secret, byte[] authenticator );

	/**
	 * Тип метода EAP.
	 */
	public byte getAuthentificatorType();

	/**
	 * Ключи MPPE (приём, передача) или null.
	 */
	public byte[][] getMppeKeys();
}
