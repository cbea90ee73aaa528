/*
 * Runs a server-side TLS endpoint over an SSLEngine, fed and drained as raw byte arrays instead of
 * through a socket, and exports EAP keying material. Context loads a JKS keystore named in the
 * preferences, builds one SSLContext, and creates a TLSTunnel for each exchange. Incoming record
 * bytes go into packetInBuffer through updatePacketBuffer or putPacketBuffer. handshake()
 * repeatedly wraps and unwraps, collecting outgoing records in packetOutput until
 * getPacketOutputBuffer drains them. Once the state is established, putPacketBuffer decrypts into
 * appOutput and putAppBuffer encrypts into packetOutput. parse pulls the client and server randoms
 * out of hello messages passing through putInputPacket and getPacketOutputBuffer; getKeyMaterial
 * combines them with the master secret, read by reflection.
 */
package seltevo.billing.server.radius.auth.eap.tls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Preferences;

public final class TLSTunnel
        extends AbstractTLSTunnel
{
    /**
     * Shared factory: one SSLContext serves every tunnel it creates, and each tunnel asks for
     * client authentication, requiring it only when needAuth is set.
     */
    public static class Context
            extends BGLogger
    {
        private SSLContext sslContext;
        private final boolean needAuth;

        public Context(Preferences setup, TrustManager[] trustManagers, boolean needAuth)
        {
            this.needAuth = needAuth;
            KeyManager keyManagers[] = null;
            try
            {
                // A relative path is resolved against the process working directory.
                String filename = setup.get("auth.keystore.file", ".keystore");
                // The password comes from keystore.password, falling back to
                // auth.keystore.password and then to a built-in default. The same password unlocks
                // both the store and its keys in kmf.init.
                String pswd = setup.get("keystore.password",
                        setup.get("auth.keystore.password", "bgbilling"));

                KeyStore ksKeys = KeyStore.getInstance("JKS");

                File file = new File(filename);

                // If the file is missing, or loading or init throws, sslContext stays null and
                // every createTunnel call throws IllegalStateException.
                if (file.exists() && file.isFile()){
                    ksKeys.load(new FileInputStream(file), pswd.toCharArray());
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    kmf.init(ksKeys, pswd.toCharArray());
                    keyManagers = kmf.getKeyManagers();
                    sslContext = SSLContext.getInstance("TLS");
                    // A null SecureRandom lets the provider pick its default randomness source.
                    sslContext.init(keyManagers, trustManagers, null);
                }else
                    getLogger().info("Eap not enabled (keystore file not loaded).");
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
        }

        public TLSTunnel createTunnel()
        {
            if (sslContext == null)
                throw new IllegalStateException();
            return new TLSTunnel(sslContext, needAuth);
        }
    }

    /**
     * Holds record bytes received after the handshake, when updatePacketBuffer stores them without
     * decrypting; getPacketInputBuffer drains it.
     */
    private ByteArrayOutputStream packetInput = new ByteArrayOutputStream();
    /**
     * Outgoing TLS records waiting for the caller; filled by handshake(), putAppBuffer and
     * handshake2, and emptied by getPacketOutputBuffer.
     */
    private ByteArrayOutputStream packetOutput = new ByteArrayOutputStream();
    /**
     * Decrypted application data from putPacketBuffer, drained by getAppBuffer.
     */
    private ByteArrayOutputStream appOutput = new ByteArrayOutputStream();
    private State state = State.none;


    public SSLEngine sslEngine;

    private ByteBuffer appInBuffer;
    private ByteBuffer appOutBuffer;
    private ByteBuffer packetInBuffer;
    private ByteBuffer packetOutBuffer;

    private TLSTunnel(final SSLContext sslContext, boolean needAuth)
    {
        sslEngine = sslContext.createSSLEngine();
        sslEngine.setEnableSessionCreation(true);
        sslEngine.setUseClientMode(false);
        sslEngine.setWantClientAuth(true);
        sslEngine.setNeedClientAuth(needAuth);
        // Restricting the engine to TLSv1 keeps the session in line with the TLS 1.0 PRF used by
        // getKeyMaterial.
        sslEngine.setEnabledProtocols(new String[] {"TLSv1"});
        SSLSession sslSession = sslEngine.getSession();
        // Buffer sizes come from the session, so each buffer can hold one full record or its
        // plaintext.
        appInBuffer = ByteBuffer.allocate(sslSession.getApplicationBufferSize());
        appOutBuffer = ByteBuffer.allocate(sslSession.getApplicationBufferSize());

        packetInBuffer = ByteBuffer.allocate(sslSession.getPacketBufferSize());
        packetOutBuffer = ByteBuffer.allocate(sslSession.getPacketBufferSize());
    }


    /**
     * Static caches shared by all tunnels: the method found on the first session's class, or on
     * the first secret's class, is reused for every later call.
     */
    private static Method getMasterSecretMethod = null;
    private static Method getEncodedMethod = null;

    // reads the master secret from the provider's session implementation via reflection
    protected byte [] getMasterSecret()
    {
        try
        {
            if (getMasterSecretMethod==null)
            {
                Class<?> clazz = sslEngine.getSession().getClass();
                while (clazz!=null)
                {
                    try
                    {
                        getMasterSecretMethod = clazz.getDeclaredMethod("getMasterSecret");
                        getMasterSecretMethod.setAccessible(true);
                        break;
                    }
                    catch (NoSuchMethodException e)
                    {
                        clazz = clazz.getSuperclass();
                    }
                }

            }

            Object secret = getMasterSecretMethod.invoke(sslEngine.getSession());
            if (secret instanceof byte[])
                return (byte[])secret;
            if (secret instanceof Key)
                return ((Key)secret).getEncoded();
            if (getEncodedMethod==null)
            {
                Class<?> clazz = secret.getClass();

                while(clazz!=null)
                {
                    try
                    {
                        getEncodedMethod = clazz.getDeclaredMethod("getEncoded");
                        getEncodedMethod.setAccessible(true);
                        break;
                    }
                    catch (NoSuchMethodException e)
                    {
                        clazz = clazz.getSuperclass();
                    }
                }
            }
            secret = getEncodedMethod.invoke(secret);
            return (byte[])secret;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs every pending delegated task on the calling thread and returns the engine's handshake
     * status afterwards; only handshake2 uses it.
     */
    private  HandshakeStatus doTasks()
    {
        Runnable runnable;
        while ((runnable = sslEngine.getDelegatedTask()) != null)
        {
            runnable.run();
        }
        return sslEngine.getHandshakeStatus();
    }

    /**
     * These two fields belong only to handshake2 and are independent of state and handshake().
     */
    private SSLEngineResult.HandshakeStatus initialHSStatus = HandshakeStatus.NEED_UNWRAP;
    private boolean initialHSComplete = false;

    /**
     * Advances the handshake as far as the bytes already in packetInBuffer allow, and returns
     * whenever it must wait for the peer.
     */
    @Override
    public State handshake()
        throws IOException
    {
        if (state==State.established || state==State.handshake_error)
            return state;

        SSLEngineResult result = null;
        HandshakeStatus hsStatus = null;
        boolean didWrap = false;

        if (state==State.none)
        {
            state = State.handshaking;
            sslEngine.beginHandshake();
        }

        while(true)
        {
            hsStatus = sslEngine.getHandshakeStatus();
            // handshakeCount is never reset in the shown code, so the limit counts loop passes
            // across all calls. Passes with counts 0 through 20 go ahead; the 22nd pass ends in
            // handshake_error.
            if (handshakeCount++>20)
            {
                getLogger().error("TLS handshake stack error!!!");
                state = State.handshake_error;
                return state;
            }
            if (hsStatus == HandshakeStatus.FINISHED || hsStatus == HandshakeStatus.NOT_HANDSHAKING)
                break;

            if (hsStatus == HandshakeStatus.NEED_TASK)
            {
                Runnable task;
                while ((task = sslEngine.getDelegatedTask()) != null)
                {
                    task.run();
                }
            }
            else
            if (hsStatus==HandshakeStatus.NEED_WRAP)
            {
                // During the handshake, wrap produces handshake records from the engine's own
                // state. Their bytes are moved from packetOutBuffer into packetOutput right away,
                // so the next wrap starts with an empty buffer.
                result= sslEngine.wrap(appOutBuffer, packetOutBuffer);
                packetOutBuffer.flip();
                if (packetOutBuffer.hasRemaining())
                    packetOutput.write(packetOutBuffer.array(), packetOutBuffer.arrayOffset(), packetOutBuffer.remaining());
                packetOutBuffer.clear();
                didWrap = true;
            }
            else
            if (hsStatus==SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
            {
                // After this call has produced output, the peer must answer before unwrapping
                // makes sense, so the caller gets control back to send the queued records.
                if (didWrap)
                {
                    return state;
                }
                if (packetInBuffer.remaining() < 0)
                {
                    getLogger().warn("TLS close inbound");
                    sslEngine.closeInbound();
                    return state;
                }
                // Flips the buffer so the bytes appended by putPacketBuffer become readable for
                // unwrap.
                packetInBuffer.flip();
                try
                {
                    while (packetInBuffer.hasRemaining())
                    {
                        result = sslEngine.unwrap(packetInBuffer, appInBuffer);
                        // A partial record stays in the buffer: compact moves it to the front and
                        // leaves the buffer ready for more bytes to be appended.
                        if (result.getStatus()==Status.BUFFER_UNDERFLOW)
                        {
                            packetInBuffer.compact();
                            return state;
                        }
                        // Tasks run as soon as unwrap asks for them, so the rest of the buffered
                        // records can still be processed in the same pass.
                        if (result.getHandshakeStatus()==HandshakeStatus.NEED_TASK)
                        {
                            Runnable task;
                            while ((task = sslEngine.getDelegatedTask()) != null)
                            {
                                task.run();
                            }
                        }
                    }
                }
                catch (SSLHandshakeException ex)
                {
                    state = State.handshake_error;
                    if (getLogger().isDebugEnabled())
                    {
                        Throwable e = ex;
                        // Only the innermost cause is logged, because the outer handshake
                        // exception tends to wrap the message that explains the failure.
                        while (e.getCause()!=null)
                            e = e.getCause();
                        getLogger().debug("TLS handshake error: "+e.getMessage());
                    }
                    return state;
                }
                // Every buffered byte was consumed without underflow, so the buffer is reset for
                // the next packet.
                packetInBuffer.clear();
            }
            else
                return state;
        }
        getLogger().debug("TLS handshake finished");
        state = State.established;
        // When the final step also produced records, state is already established but handshaking
        // is returned so the caller still sends them. The next call returns established.
        if (didWrap)
            return State.handshaking;
        return state;
    }

    public int handshakeCount;

    /**
     * Returns everything decrypted since the last call and starts a fresh stream, so no byte is
     * handed out twice.
     */
    public byte[] getAppBuffer()
            throws SSLException
    {
        byte[] bytes = appOutput.toByteArray();
        appOutput = new ByteArrayOutputStream();
        return bytes;
    }

    /**
     * Decrypts only once the state is established; before that, the bytes are just queued and the
     * returned array is empty.
     */
    public byte[] unwrap(byte b[])
            throws SSLException
    {
        putPacketBuffer(b);
        return getAppBuffer();
    }

    /**
     * Splits b into pieces no larger than appOutBuffer's capacity and wraps each piece until it is
     * consumed. For example, with capacity 100 and 250 input bytes, the pieces are 100, 100 and
     * 50.
     */
    public void putAppBuffer(byte b[])
            throws SSLException
    {
        SSLEngineResult result = null;
        int chunk = appOutBuffer.capacity(),
            left = b.length,
            offset = 0;

        while(left>0)
        {
            if (left<chunk)
                chunk = left;
            left -= chunk;
            appOutBuffer.clear();
            appOutBuffer.put(b, offset, chunk);
            appOutBuffer.flip();
            while (appOutBuffer.hasRemaining())
            {
                result = sslEngine.wrap(appOutBuffer, packetOutBuffer);
                if (result.getHandshakeStatus()==HandshakeStatus.NEED_TASK)
                {
                    Runnable task;
                    while ((task = sslEngine.getDelegatedTask()) != null)
                    {
                        task.run();
                    }
                }
                // Records are moved to packetOutput only when established; otherwise they stay in
                // packetOutBuffer until getPacketOutputBuffer flushes it.
                if (state==State.established)
                {
                    packetOutBuffer.flip();
                    if (packetOutBuffer.hasRemaining())
                        packetOutput.write(packetOutBuffer.array(), packetOutBuffer.arrayOffset(), packetOutBuffer.remaining());
                    packetOutBuffer.clear();
                }
            }
            packetInBuffer.clear();
            offset += chunk;
        }
    }

    public byte[] getPacketInputBuffer()
    {
        byte[] bytes = packetInput.toByteArray();
        packetInput = new ByteArrayOutputStream();
        return bytes;
    }

    /**
     * Flushes any records still in packetOutBuffer, then returns and resets packetOutput. The
     * bytes are also parsed, so a server hello going out is where serverRandom gets captured.
     */
    public byte[] getPacketOutputBuffer()
    {
        packetOutBuffer.flip();
        if (packetOutBuffer.hasRemaining())
            packetOutput.write(packetOutBuffer.array(), packetOutBuffer.arrayOffset(), packetOutBuffer.remaining());
        packetOutBuffer.clear();

        byte[] bytes = packetOutput.toByteArray();
        packetOutput = new ByteArrayOutputStream();
        if (getLogger().isDebugEnabled())
            getLogger().debug(TLSLogHelper.trace(bytes));
        parse(bytes);

        return bytes;
    }


    /**
     * Feeds incoming bytes in pieces no larger than packetInBuffer's capacity. Before the state is
     * established, each put only appends, leaving handshake() to unwrap, so the bytes must fit the
     * space that remains. Once established, each piece is unwrapped and the plaintext goes to
     * appOutput.
     */
    public void putPacketBuffer(byte[] b)
            throws SSLException
    {
        int chunk = packetInBuffer.capacity(),
            left = b.length,
            offset = 0;

        while(left>0)
        {
            if (left<chunk)
                chunk = left;
            left -= chunk;
            packetInBuffer.put(b, offset, chunk);
            if (state==State.established)
            {
                packetInBuffer.flip();
                SSLEngineResult result = null;
                // Stops at the first status other than OK, such as an underflow on an incomplete
                // record, or when no bytes remain.
                while ((result==null || result.getStatus()==Status.OK) && packetInBuffer.hasRemaining())
                {
                    result = sslEngine.unwrap(packetInBuffer, appInBuffer);
                    if (result.getHandshakeStatus()==HandshakeStatus.NEED_TASK)
                    {
                        Runnable task;
                        while ((task = sslEngine.getDelegatedTask()) != null)
                        {
                            task.run();
                        }
                    }
                    appInBuffer.flip();
                    if (appInBuffer.hasRemaining())
                        appOutput.write(appInBuffer.array(), appInBuffer.arrayOffset(), appInBuffer.remaining());
                    appInBuffer.clear();

                }
                packetInBuffer.clear();
            }
            offset += chunk;
        }

    }

    /**
     * Once established, raw bytes are stored in packetInput without decrypting. Before that, they
     * are queued for handshake(). An IOException from the queueing step is dropped.
     */
    public void updatePacketBuffer(byte[] buf)
    {
        try
        {
            if (state==State.established)
                packetInput.write(buf);
            else
                putPacketBuffer(buf);
        }
        catch (IOException e){}
    }

    /**
     * Only scans the packet for the client random; nothing is passed to the engine here.
     */
    public void putInputPacket(byte[] packet)
    {
        if (getLogger().isDebugEnabled())
            getLogger().debug(TLSLogHelper.trace(packet));
        parse(packet);
    }

    /**
     * Set by parse from hello messages. Both stay null until a client hello and a server hello
     * have been parsed, and getKeyMaterial needs both.
     */
    private byte[] serverRandom, clientRandom;

    @Override
    public byte [] getKeyMaterial()
    {
        try
        {
            // The master secret comes from the engine's current session, so this should be called
            // after the handshake is established.
            return getKeyMaterial(LABEL_KEYING_MATERIAL_TLS, getMasterSecret(), serverRandom, clientRandom);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] getKeyMaterial(byte[] label)
    {
        try
        {
            return getKeyMaterial(label, getMasterSecret(), serverRandom, clientRandom);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    // walks the TLS records and picks the client and server randoms out of the hello messages
    private void parse(byte [] data)
    {
        try
        {
            int i, j, k, l=0;
            int lastConType = 0;
            byte m_contentType=0;

            for (i = 0; i < data.length;)
            {
                m_contentType = data[i++];
                i += 2; //version
                // Masking each byte removes sign extension before the two bytes are combined into
                // an unsigned length.
                int length = data[i++] << 8 & 0xff00 | data[i++] & 0xff;

                l = i + length;
                switch(m_contentType){

                    case 21:
                        i++;
                        break;
                    case 22:
                        int handshakeType = 0, handshakeLength = 0;
                        for (j = i; j < l;){
                            handshakeType = data[j++];
                            handshakeLength = data[j++] << 16 & 0xff0000 | data[j++] << 8 & 0xff00 | data[j++] & 0xff;

                            // Handshake records that follow a change-cipher-spec record (type 20)
                            // are encrypted, so their bytes are not read as hello messages.
                            // lastConType starts fresh on each call.
                            if (lastConType!=20)
                                switch (handshakeType)
                                {
                                    case 1 : //client hello - clientrandom
                                        k = j;
                                        k += 2; //version
                                        clientRandom = new byte[32];
                                        System.arraycopy(data, k, clientRandom, 0, clientRandom.length);
                                        break;
                                    case 2 : //server hello - serverrandom
                                        k = j;
                                        k += 2;
                                        serverRandom = new byte[32];
                                        System.arraycopy(data, k, serverRandom, 0, serverRandom.length);
                                        break;
                                }
                            // Skips the message body, so several handshake messages packed into
                            // one record are each examined.
                            j += handshakeLength;
                        }
                        break;
                }
                // Moves to the next record by its declared length, whatever the content type.
                // Malformed or truncated data throws and is printed, but randoms captured before
                // the failure are kept.
                i = l;
                lastConType = m_contentType;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A separate handshake driver that tracks progress in initialHSStatus and initialHSComplete
     * instead of state. It returns true once the engine has reported FINISHED.
     */
    public boolean handshake2()
            throws IOException
    {
        if (initialHSComplete)
            return initialHSComplete;

        switch (initialHSStatus)
        {
        case FINISHED:
            initialHSComplete = true;
            break;
        default:
                break;
        }

        switch (initialHSStatus)
        {

            case NEED_UNWRAP:
                if (packetInBuffer.remaining() < 0)
                {
                    System.err.println("CLOSE INBOUND");
                    sslEngine.closeInbound();
                    return initialHSComplete;
                }
                // Each pass unwraps once and compacts, so leftover bytes stay queued. continue
                // unwraps again on OK, running delegated tasks first when NEED_TASK is reported. A
                // FINISHED status or an underflow leaves the loop.
                while (initialHSStatus == HandshakeStatus.NEED_UNWRAP)
                {
                    packetInBuffer.flip();
                    SSLEngineResult result = sslEngine.unwrap(packetInBuffer, appInBuffer);
                    packetInBuffer.compact();
                    initialHSStatus = result.getHandshakeStatus();

                    switch (result.getStatus())
                    {
                        case OK:
                            switch (initialHSStatus)
                            {
                                case FINISHED:
                                    initialHSComplete = true;
                                    break;
                                case NOT_HANDSHAKING:
                                    throw new IOException("Not handshaking during initial handshake");
                                case NEED_TASK:
                                    initialHSStatus = doTasks();
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                        case BUFFER_UNDERFLOW:

                            System.err.println("Need to go reread the Channel for more data");
                            break;

                        default:
                            throw new IOException("Received" + result.getStatus() + "during initial handshaking");
                    }
                    break;
                }
                // If the engine now wants to wrap, execution falls through into the NEED_WRAP case
                // and produces one outgoing record below. Any other status returns right away.
                if (initialHSStatus != HandshakeStatus.NEED_WRAP)
                {
                    return initialHSComplete;
                }
            case NEED_WRAP:

                break;

            default:
                throw new RuntimeException("Invalid Handshaking State" + initialHSStatus);

        }
        packetOutBuffer.clear();
        // Wraps exactly one record per call into packetOutput. Any status except OK is thrown as
        // an IOException.
        SSLEngineResult result = sslEngine.wrap(appOutBuffer, packetOutBuffer);
        packetOutBuffer.flip();
        if (packetOutBuffer.hasRemaining())
            packetOutput.write(packetOutBuffer.array(), packetOutBuffer.arrayOffset(), packetOutBuffer.remaining());
        packetOutBuffer.clear();
        initialHSStatus = result.getHandshakeStatus();
        switch (result.getStatus())
        {
            case OK:
                if (initialHSStatus == HandshakeStatus.NEED_TASK)
                {
                    initialHSStatus = doTasks();
                }
                break;
            default:
                throw new IOException("Received" + result.getStatus() + "during initial handshaking");
        }
        return initialHSComplete;
    }

    /**
     * Checks by reflection whether the internal JDK session class declares getMasterSecret, and
     * whether the PKCS#11 master-secret key class or one of its superclasses declares getEncoded.
     * It prints the second result; a missing class makes Class.forName throw.
     */
    public static void main(String[] args)
            throws ClassNotFoundException, SecurityException, NoSuchMethodException
    {
        Class<?> clazz = Class.forName("com.sun.net.ssl.internal.ssl.SSLSessionImpl");
        clazz.getDeclaredMethod("getMasterSecret");

        boolean result = false;
        clazz = Class.forName("sun.security.pkcs11.P11Key$P11TlsMasterSecretKey");
        while(clazz!=null)
        {
            try
            {
                clazz.getDeclaredMethod("getEncoded");
                result = true;
            }
            catch (Exception ex)
            {
                clazz = clazz.getSuperclass();
                continue;
            }
            break;
        }
        System.out.println(result);
    }

}
