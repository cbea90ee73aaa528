/*
 * Derives EAP keying material from a TLS session and declares what a tunnel must provide: a
 * handshake step, a way to feed it incoming packet bytes, and a way to export keys. getKeyMaterial
 * builds a seed from the client random followed by the server random. It runs the TLS 1.0 PRF
 * twice over that seed, keyed once by the master secret and once by an empty secret, and joins the
 * two outputs. PRF splits the secret into halves, expands one half with HMAC-MD5 and the other
 * with HMAC-SHA1, and XORs the two streams together.
 */
package seltevo.billing.server.radius.auth.eap.tls;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public abstract class AbstractTLSTunnel
        extends BGLogger
{
    /**
     * Values returned by handshake(): none before the first call, handshaking while records are
     * still being exchanged, then established or handshake_error, which TLSTunnel.handshake()
     * returns unchanged on every later call.
     */
    public static enum State
    {
        none,
        handshaking,
        established,
        handshake_error;
    }

    /**
     * ISO-8859-1 turns each character of the ASCII label into exactly one byte of PRF input, so
     * the bytes do not depend on the platform's default charset.
     */
    protected static byte[] LABEL_KEYING_MATERIAL_TLS =  getBytes("client EAP encryption");
    private static byte[] getBytes(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public abstract State handshake() throws IOException;
    public abstract void updatePacketBuffer(byte [] buf);
    public abstract byte[] getKeyMaterial();

    /**
     * Returns 192 bytes: 128 bytes keyed by the master secret, followed by 64 bytes keyed by an
     * empty secret. The second PRF call uses the same label and the same client-then-server seed
     * as the first.
     */
    public static byte[] getKeyMaterial(byte[] label, byte[] masterSecret, byte[] serverRandom, byte[] clientRandom)
            throws NoSuchAlgorithmException
    {
        byte seed[] = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, seed, 0, clientRandom.length);
        System.arraycopy(serverRandom, 0, seed, clientRandom.length, serverRandom.length);
        byte keyBlock[] = PRF(masterSecret, label, seed, 128);
        // With an empty secret, PRF gets zero-length halves, and expandMacKey turns each into 64
        // zero bytes so that SecretKeySpec, which rejects empty keys, can still be built.
        byte ivBlock[] = PRF(new byte[0], label, seed, 64);
        byte keyMaterial[] = new byte[keyBlock.length + ivBlock.length];
        System.arraycopy(keyBlock, 0, keyMaterial, 0, 128);
        System.arraycopy(ivBlock, 0, keyMaterial, 128, 64);

        return keyMaterial;
    }

    /**
     * Zero-pads keys shorter than 64 bytes, the HMAC block size for MD5 and SHA-1. HMAC already
     * pads short keys this way, so the MAC is unchanged; the padding matters only for empty keys.
     * Keys of 64 bytes or more are returned as they are.
     */
    private static byte[] expandMacKey(byte[] key)
    {
        if (key.length < 64)
        {
            byte tmp[] = new byte[64];
            System.arraycopy(key, 0, tmp, 0, key.length);
            key = tmp;
        }
        return key;
    }

    public static byte[] PRF(byte[] secret, byte[] label, byte[] seed, int reqLength)
            throws NoSuchAlgorithmException
    {
        // Halves overlap by one byte when the length is odd. A 48-byte secret gives halves of 24
        // bytes (bytes 0-23 and 24-47). A 47-byte secret gives halves from bytes 0-23 and 23-46.
        int s_length = (secret.length+1)/2;
        byte[] s1 = new byte[s_length];
        byte[] s2 = new byte[s_length];
        System.arraycopy(secret, 0, s1, 0, s_length);
        System.arraycopy(secret, secret.length-s_length, s2, 0, s_length);
        byte[] ls = new byte[seed.length+label.length];
        System.arraycopy(label, 0, ls, 0, label.length);
        System.arraycopy(seed, 0, ls, label.length, seed.length);

        byte[] resultMD5 = new byte[reqLength];
        // A starts as label||seed. Each round replaces A with HMAC(A) and emits HMAC(A ||
        // label||seed).
        byte[] A = ls;

        byte[] MAC_KEY_MATERIAL = expandMacKey(s1);

        // MD5 output comes in 16-byte steps. For reqLength 128 the loop runs 8 times (i = 0..112);
        // for 64 it runs 4 times.
        for (int i = 0; i < reqLength; i += 16)
        {
            SecretKey mac_key = new SecretKeySpec(MAC_KEY_MATERIAL, "HmacMD5");
            Mac m = Mac.getInstance("HmacMD5");
            try
            {
                m.init(mac_key);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            m.update(A, 0, A.length);
            A = m.doFinal();
            SecretKey key = new SecretKeySpec(MAC_KEY_MATERIAL, "HmacMD5");
            Mac mac = Mac.getInstance("HmacMD5");
            try
            {
                mac.init(key);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mac.update(A, 0, A.length);
            mac.update(ls, 0, ls.length);
            byte xor[] = mac.doFinal();
            // Math.min trims the last block when reqLength is not a multiple of 16, so the copy
            // never runs past the end of resultMD5.
            System.arraycopy(xor, 0, resultMD5, i, Math.min(16, reqLength - i));
        }

        // The SHA-1 stream uses the second half of the secret and restarts A from label||seed.
        MAC_KEY_MATERIAL = expandMacKey(s2);
        A = ls;


        // SHA-1 output comes in 20-byte steps. For reqLength 128 the loop runs 7 times, and the
        // last step (i = 120) uses only min(20, 8) = 8 bytes; for 64 it runs 4 times, with 4 bytes
        // used at i = 60.
        for (int i = 0; i < reqLength; i += 20)
        {
            SecretKey mac_key = new SecretKeySpec(MAC_KEY_MATERIAL, "HmacSHA1");
            Mac m = Mac.getInstance("HmacSHA1");
            try
            {
                m.init(mac_key);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            m.update(A, 0, A.length);
            A = m.doFinal();

            SecretKey key = new SecretKeySpec(MAC_KEY_MATERIAL, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            try
            {
                mac.init(key);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mac.update(A, 0, A.length);
            mac.update(ls, 0, ls.length);

            byte xor[] = mac.doFinal();

            assert(xor.length==20);
            // XORs the SHA-1 stream into the MD5 bytes already in the buffer, so the returned
            // array holds P_MD5 XOR P_SHA1.
            for (int j=0; j<Math.min(20, reqLength - i) ; j++)
            {
                resultMD5[i+j] ^= xor[j];
            }
        }
        return resultMD5;
    }
}
