/*
 * Runs an MS-CHAP-V2 exchange inside an EAP session. start builds the challenge message with 16
 * random bytes. authenticate reads the peer's response and answers with a success or failure
 * message, and checkPassword checks that response against the plain password through MSUtils. The
 * state field moves from challenge to accepting or rejecting; in rejecting a new response is
 * checked again, while in accepting only a one-byte success acknowledgment leads to
 * session.accept. The challenge, challengeResponse and authMessage fields are shared across these
 * calls, so start must run before authenticate, and isAuthOk stores the response before
 * checkPassword reads it.
 */
package ru.seltevo.bgbilling.kernel.network.radius.eap;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.MSUtils;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Data Format
 * <p><pre>
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |     OpCode    |      Id       |          Length               |
 *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *  |                          Data...
 *  +-+-+-+-+
 * </pre></p>
 */
public final class EAPMSChapV2Authentificator<N extends Nas<?, ?, ?>, P> implements EAPAuthenticator<N, P> {

	public static byte OPCODE_CHALLENGE = 0x01;

	public static byte OPCODE_RESPONSE = 0x02;

	public static byte OPCODE_SUCCESS = 0x03;

	public static byte OPCODE_FAILURE = 0x04;

	private static final Logger log = LogManager.getLogger();
	/**
	 * One generator shared by all instances; it fills both the first challenge in start and each
	 * fresh challenge sent after a failed password.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();

	enum State {
		challenge,
		rejecting,
		accepting
	}

	private EAPSession<N, P> session;
	public EAPMSChapV2Authentificator(EAPSession<N, P> session) {
		this.session = session;
	}

	/**
	 * Starts at challenge; becomes accepting after a good password and rejecting after a bad one
	 * that may still be retried.
	 */
	private State state = State.challenge;
	private byte [] challenge;
	private byte[] authMessage;
	/**
	 * Set from session.identifier in start and incremented after each success or failure message
	 * is written.
	 */
	private byte msChapV2Id;
	/**
	 * Counts failed checks that led to a retry; compared against 3 in authenticate.
	 */
	private byte checkPasswordCount = 0;
	private byte [] challengeResponse;

	@Override
	public EAPMessage authenticate( EAPMessage eap, RadiusSession<N,P> radiusSession, RadiusProcessor<?, N,P> processor, RadiusListenerWorker<N> req, N nas,
			RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId) throws SSLException {
		EAPMessage out = null;

		// Only the challenge and rejecting states go on to the password check below; accepting and
		// any other state end the session here.
		switch (state) {
			case challenge:
				break;

			case rejecting:
				// In rejecting, data shorter than 2 bytes ends the session with a reject instead
				// of checking a new response.
				if (eap.getData().capacity() < 2) {
					return session.reject();
				}
				break;

			case accepting:
				// After a success message the peer must answer with exactly one byte equal to
				// OPCODE_SUCCESS; anything else is rejected.
				if ((eap.getData().capacity() == 1) && (eap.getData().get(0) == OPCODE_SUCCESS)) {
					return session.accept();
				}
				return session.reject();

			default:
				return session.reject();
		}

		log.debug("Checking password");
		byte[] responseBytes = new byte[49];
		ByteBuffer eapData = eap.getData();
		// Needs 5 header bytes plus the 49 response bytes, so null data or a limit below 54
		// rejects.
		if (eapData == null || eapData.limit() < 5 + responseBytes.length) {
			return session.reject();
		}
		// позиционируемся на поле пакета MS-Challenge-Response
		eapData.position(5);
		eapData.get(responseBytes, 0, 49);

		if (isAuthOk(responseBytes, eap, radiusSession, processor, req, nas, request, response, connectionSet, logRecordId)) {
			log.debug("Password OK");
			// The message is authMessage after a 4-byte header of opcode, id and a big-endian
			// two-byte length that counts the header; a length of 300 gives the bytes 1 and 44.
			int length = authMessage.length + 4;

			ByteBuffer bb = ByteBuffer.wrap(new byte[ length ]);

			bb.put(OPCODE_SUCCESS);
			bb.put(msChapV2Id++);
			bb.put((byte)(length >> 8));
			bb.put((byte)(length & 0xFF));
			bb.put(authMessage);

			out = new EAPMessage((byte) 1, session.identifier,
					(byte) 26, bb);

			state = State.accepting;
		} else {
			log.debug("Password error");
			// A retry happens only when the last result code is 2; the post-increment lets counts
			// 0, 1 and 2 through, so the fourth failure rejects.
			if (session.errorCode != 2 || checkPasswordCount++ >= 3) {
				return session.reject();
			}

			// Refills the existing challenge array, so the next checkPassword compares against the
			// same new bytes sent in this failure message.
			secureRandom.nextBytes(challenge);

			StringBuilder sb = new StringBuilder(80);
			sb.append("E=691 R=1 C=");
			sb.append(bytesToString(challenge));
			sb.append(" V=3 M=some error");
			byte [] data = sb.toString().getBytes();

			int length = data.length + 4;

			ByteBuffer bb = ByteBuffer.wrap(new byte[ length ]);

			bb.put(OPCODE_FAILURE);
			bb.put(msChapV2Id++);
			bb.put((byte)(length >> 8));
			bb.put((byte)(length & 0xFF));
			bb.put(data);

			out = new EAPMessage((byte) 1, session.identifier,
					(byte) 26, bb);

			state = State.rejecting;
		}

		return out;
	}

	/**
	 * Производит аутентификацию.
	 *
	 * @return true, если аутентификация прошла успешно
	 */
	protected final boolean isAuthOk( byte [] challengeResponse, EAPMessage eap, RadiusSession<N, P> radiusSession, RadiusProcessor<?, N, P> processor,
			RadiusListenerWorker<N> req, N nas, RadiusPacket request,RadiusPacket response, ConnectionSet connectionSet, int logRecordId) {
		// Kept in a field because checkPassword reads it during the check started on the next
		// lines.
		this.challengeResponse = challengeResponse;
		// здесь проверка логина/пароля
		if ( session.errorCode == 0 || session.errorCode == 2) {
			// A fresh accept packet for each check, handed to the authentication call to fill.
			session.acceptPacket = new RadiusPacket((byte) 0, (byte) 0);

			int errorCode = radiusSession.authentication(processor, req, nas, request, session.acceptPacket, connectionSet, logRecordId);
			session.errorCode = errorCode;
			if (errorCode == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean checkPassword(RadiusAttributeSet request, RadiusAttributeSet response, String openPassw, byte [] secret, byte [] authenticator) {
		try
		{
			byte [] peerChallenge = new byte[16];
			byte [] ntResponse = new byte[24];
			// The peer challenge comes from offsets 0 to 15 and the NT response from 24 to 47 of
			// the 49-byte response.
			System.arraycopy(challengeResponse, 0, peerChallenge,	0,		16);
			System.arraycopy(challengeResponse, 24, ntResponse,	0,		24);

			// A non-null result means a match; it is kept and sent as the body of the success
			// message.
			authMessage = MSUtils.checkMSChapV2Password(challenge, peerChallenge, ntResponse,
					(String) session.userNameAttribute.getValue(), openPassw, null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		if (authMessage != null)
			return true;
		
		// Marks a password mismatch, which is the one code that lets authenticate offer a retry.
		session.errorCode = 2;
		return false;
	}

	@Override
	public byte getAuthentificatorType() {
		return 26;
	}

	/**
	 *	Преобразование байтов в hex представление
	 *
	 *	@param value byte []
	 *	@return hex представление значений
	 */
	private static final String bytesToString(byte [] value) {
		// Writes two hex digits per byte, high nibble first; 0xA5 becomes HEX[10] then HEX[5], and
		// null gives an empty string.
		StringBuilder sb = new StringBuilder();
		if ( value != null ) {
			for ( int i = 0; i < value.length; i++ ) {
				sb.append( Utils.HEX[ ( value[i] & 0xF0 ) >> 4 ] );
				sb.append( Utils.HEX[ value[i] & 0xF ] );
			}
		}
		return sb.toString();
	}

	@Override
	public byte [][] getMppeKeys() {
		return null;
	}

	@Override
	public EAPMessage start() {
		// The MS-CHAP-V2 id starts equal to the EAP identifier.
		msChapV2Id = session.identifier;
		challenge = new byte[16];
		secureRandom.nextBytes(challenge);
		// 30 bytes: a 4-byte header, 1 size byte, 16 challenge bytes and 9 name bytes.
		ByteBuffer data = ByteBuffer.wrap(new byte [30]);

		EAPMessage out = new EAPMessage((byte) 1, session.identifier, (byte) 26, data);

		data.put(OPCODE_CHALLENGE);
		data.put(msChapV2Id);
		// first byte of the data length
		data.put((byte)( 0 ));
		// second byte of the data length
		data.put((byte)( 30 ));
		// length challenge buffer
		data.put((byte)( 16 ));
		// challenge buffer
		data.put(challenge);
		// name (a constant string "BGBilling")
		data.put((byte)( 66 ));
		data.put((byte)( 71 ));
		data.put((byte)( 66 ));
		data.put((byte)( 105 ));
		data.put((byte)( 108 ));
		data.put((byte)( 108 ));
		data.put((byte)( 105 ));
		data.put((byte)( 110 ));
		data.put((byte)( 103 ));

		return out;
	}
}
