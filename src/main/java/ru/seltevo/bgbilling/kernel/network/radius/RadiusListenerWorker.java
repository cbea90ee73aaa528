/*
 * Handles one received RADIUS packet on a worker thread. runImpl publishes the worker in a
 * thread-local and calls processPacket, which parses the buffer, finds the NAS, sheds load
 * according to overloadLevel, checks the request, decrypts the password and builds the response.
 * Access requests then go to accessRequest and accounting requests to processAccountingRequest,
 * depending on the listener mode. Each path calls the processor inside its own ConnectionSet,
 * which is committed on success and always closed, and sends the response encoded with the NAS
 * secret. When ConnectionLogEntry.coordEnable is set, the raw request and response bytes are also
 * written through the context, with their coordinates stored in a ConnectionLogEntry. The
 * processor can store contract, account, agent device, circuit id and a skip flag on the worker
 * while it handles the packet.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.radius.Antispam;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.kernel.log.server.bean.ConnectionLogEntryDao;
import ru.seltevo.bgbilling.kernel.network.ip.IpAddressSet;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Обработчик радиус пакета.
 *
 * @param <N> used implementation of {@link Nas}
 */
public class RadiusListenerWorker<N extends Nas<?, ?, ?>>
    extends ProcessorRequest<RadiusListenerWorkerContext>
{
    protected final static Logger logger = LogManager.getLogger();

    /**
     * Interim-update traffic is logged under a separate ".update" logger name, so it can be
     * configured apart from start, stop and access traffic.
     */
    protected final static Logger loggerUpdate = LogManager.getLogger(RadiusListenerWorker.class.getName() + ".update");

    /**
     * The mode and processor are copied from the listener at construction, so they stay fixed
     * while this packet is handled.
     */
    private final RadiusListener.Mode mode;
    protected final RadiusProcessor<?, N, ?> processor;
    private final RadiusListener<N> listener;

    /**
     * A value of 0 turns off shedding in processPacket. Any value above 0 drops packets older than
     * 5000 ms. At level 1, non-accounting packets are dropped after 2300 ms, and at 2 or above
     * after 1800 ms. At 2 or above, interim updates are answered without processing. At 2 or above
     * for start, and above 2 for any other accounting, packets are answered unprocessed if the
     * listener skips on slow.
     */
    protected final int overloadLevel;
    /**
     * Set by processPacket and null until then; getConnectionType reads it, so it must not be
     * called before parsing.
     */
    protected RadiusPacket request;

    /**
     * Nothing in this class assigns it; it is only exposed through getRadiusSession.
     */
    protected RadiusSession<N, ?> radiusSession;
    /**
     * Resolved from the client address and the parsed request; when it is null, the packet is
     * dropped without a reply.
     */
    protected N nas;

    protected int agentDeviceId;
    protected Object agentDevice;

    protected int accessCode;

    /**
     * A new set is created for each worker, so each packet starts with an empty one.
     */
    protected final IpAddressSet ipAddressSet = new IpAddressSet();

    /**
     * Created from the request once the authenticator checks pass; the access and accounting paths
     * fill it and send it.
     */
    protected RadiusPacket response;

    // keep information that connection session modified
    private boolean connectionModified;

    private Object circuitId;

    private int contractId;

    private int accountId;

    private boolean skip = false;

    /**
     * A value of 0 means "not computed yet"; getConnectionType fills and caches it on first use.
     */
    private int connectionType = 0;

    public RadiusListenerWorker(
        RadiusListener<N> listener,
        SocketAddress clientAddress,
        long createTime,
        ByteBuffer data,
        int overloadLevel)
    {
        super(listener, clientAddress, createTime, data);
        this.listener = listener;
        this.mode = listener.mode;
        this.processor = listener.processor;
        this.overloadLevel = overloadLevel;
    }

    public int getAgentDeviceId()
    {
        return agentDeviceId;
    }

    public void setAgentDeviceId(int agentDeviceId)
    {
        this.agentDeviceId = agentDeviceId;
    }

    public Object getAgentDevice()
    {
        return agentDevice;
    }

    public void setAgentDevice(Object agentDevice)
    {
        this.agentDevice = agentDevice;
    }

    public boolean isConnectionModified()
    {
        return connectionModified;
    }

    public void setConnectionModified(boolean connectionModified)
    {
        this.connectionModified = connectionModified;
    }

    public IpAddressSet getIpAddressSet()
    {
        return ipAddressSet;
    }

    public Object getCircuitId()
    {
        return circuitId;
    }

    public void setCircuitId(Object circuitId)
    {
        this.circuitId = circuitId;
    }

    /**
     * Holds the worker for the current thread only while runImpl runs, so code called from the
     * processor can find it without having it passed in.
     */
    protected final static ThreadLocal<RadiusListenerWorker<?>> worker = new ThreadLocal<>();

    @Override
    public void runImpl()
    {
        worker.set(this);
        try {
            processPacket();
        }
        catch (Exception ex) {
            // Any exception is logged and swallowed, so one bad packet does not end the worker
            // thread.
            logger.error(ex.getMessage(), ex);
        }
        finally {
            // Cleared in finally so a reused thread does not keep pointing at a finished worker.
            worker.set(null);
        }
    }

    /**
     * Обработчик поступившего радиус пакета.
     *
     * @throws Exception
     */
    private void processPacket()
        throws Exception
    {
        // Both values are assigned on every path that reaches the dispatch below.
        int accountingStatusType;
        boolean isAccountingUpdate;

        // Overload branch. The packet's age is checked before parsing, so stale packets cost no
        // parsing.
        if (overloadLevel > 0) {
            final long millis = System.currentTimeMillis();
            // Age of the packet in ms, measured from the millis timestamp. At level 1, an access
            // request delayed 2500 ms has 2500 > 2300 and is dropped, while an accounting request
            // delayed the same time passes, since only the 5000 ms limit applies to it.
            final long delta = millis - this.millis;
            if (delta > 5000) {
                logger.warn("Due to high load skip packet processing what was recieved > 5 sec ago.");
                return;
            }
            request = RadiusPacket.parse(data);
            if (request.getCode() != RadiusPacket.ACCOUNTING_REQUEST) {
                if (overloadLevel > 1) {
                    if (delta > 1800) {
                        logger.warn("Due to high load skip packet processing what was recieved > 2 sec ago.");
                        return;
                    }
                }
                else {
                    if (delta > 2300) {
                        logger.warn("Due to high load skip packet processing what was recieved > 2 sec ago.");
                        return;
                    }
                }
            }

            // Returns -1 when Acct-Status-Type is absent; then the packet is neither an interim
            // update nor a start or stop.
            accountingStatusType = request.getIntAttribute(-1, RadiusAttribute.TYPE_ACCT_STATUS_TYPE, -1);
            isAccountingUpdate = accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_INTERIM_UPDATE;

            nas = processor.getNas(clientAddress, request);

            if (nas == null) {
                logger.error("NAS not found for packet (check radius.deviceTypeIds param for Inet/Voice): " + request.toString());
                return;
            }

            if (overloadLevel > 1) {
                if (request.getCode() == RadiusPacket.ACCOUNTING_REQUEST) {
                    if (isAccountingUpdate) {
                        logger.warn("Update packet skipping.");
                        processor.accountingUpdateIgnoreCount.addRequestCount();
                        // The NAS receives an empty acknowledgement, but nothing is recorded, and
                        // the ignore counter tracks how many updates were skipped.
                        sendReponse(nas, request.createResponse());
                        return;
                    }
                    else if (overloadLevel > 2 || accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_START) {
                        if (listener.isSkipAccountingRequestsOnSlow()) {
                            logger.warn("Start/stop packet skipping.");
                            processor.accountingIgnoreCount.addRequestCount();
                            sendReponse(nas, request.createResponse());
                            return;
                        }
                    }
                }
            }
        }
        else {
            // Normal path: no age checks and no shedding.
            request = RadiusPacket.parse(data);
            accountingStatusType = request.getIntAttribute(-1, RadiusAttribute.TYPE_ACCT_STATUS_TYPE, -1);
            isAccountingUpdate = accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_INTERIM_UPDATE;

            nas = processor.getNas(clientAddress, request);

            if (nas == null) {
                logger.error("NAS not found for packet (check radius.deviceTypeIds param for Inet/Voice): " + request.toString());
                return;
            }
        }

        byte packetType = request.getCode();

        // A request with no authenticator is dropped without a reply.
        if (request.authenticator == null) {
            logger.error("Incorrect request auth!!!");
            return;
        }

        request.vendorCode = nas.getVendorCode();

        // The RADIUS Message-Authenticator is checked only when the NAS requires it and one of
        // the listed attributes (EAP-Message or 109) is present, so packets carrying neither
        // pass unchecked. The raw data buffer is used because the check needs the bytes as
        // received.
        if (nas.isCheckMessageAuthenticator()
            && (request.getAttribute(-1, RadiusAttribute.TYPE_EAP_MESSAGE) != null ||
            request.getAttribute(-1, 109) != null))
        {
            // Any result of zero or less counts as a failure; the packet is dropped with no reply.
            if (RadiusUtils.checkMessageAuthenticator(request, data, nas.getSecret()) <= 0) {
                logger.warn("Check message authenticator fault for packet " + request.toString());
                return;
            }
        }
        // The password is decrypted with the NAS shared secret only after the message
        // authenticator check has passed.
        RadiusUtils.decryptPassword(request, nas.getSecret());

        // The overload paths above answer with their own fresh responses; this one is the response
        // that the dispatch below fills in.
        response = request.createResponse();

        // The assert runs only when assertions are enabled; the Date is built from millis either
        // way.
        assert millis != 0;
        Date time = new Date(millis);

        // Access requests are handled only by listeners in authentication or both mode; otherwise
        // they fall through to the error log at the end.
        if (packetType == RadiusPacket.ACCESS_REQUEST
            && (mode == RadiusListener.Mode.authentication || mode == RadiusListener.Mode.both))
        {
            logger.info("REQUEST:\n" + request.toString());

            // A banned request is answered with the fresh response, without calling the processor,
            // and counted as antispam-ignored.
            if (Antispam.getAntispam().needBan(request)) {
                logger.info("Blocked for multiple rejects");
                sendReponse(nas, response);
                logger.info("RESPONSE:\n" + response.toString());
                processor.antispamIgnoreCount.addRequestCount();
                return;
            }

            // The commit happens only if accessRequest returns normally. Any Throwable is logged
            // and not rethrown, and the close always runs. The response has already been sent by
            // accessRequest's finally block.
            ConnectionSet connectionSet = context.getConnectionSet();
            try {
                accessRequest(nas, request, response, connectionSet, time);
                connectionSet.commit();
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
            finally {
                connectionSet.close();
            }

            // The code is read after processing; each reject is reported to Antispam, which feeds
            // later needBan checks for similar requests.
            byte responseType = response.getCode();
            if (responseType == RadiusPacket.ACCESS_REJECT) {
                Antispam.getAntispam().addReject(request);
                processor.authenticationRejectCounter.addRequestCount();
            }
            else {
                processor.authenticationAcceptCounter.addRequestCount();
            }
        }
        else if ((packetType == RadiusPacket.ACCOUNTING_REQUEST)
            && (mode == RadiusListener.Mode.accounting || mode == RadiusListener.Mode.both))
        {
            processAccountingRequest(nas, accountingStatusType, isAccountingUpdate, time);
        }
        else {
            // A packet type that does not match the listener mode is logged and gets no reply.
            logger.error("Packet type " + request.getCode() + " recieved by " + mode + " listener");
        }
    }

    /**
     * Orders the reply against the database work by the NAS response send mode. In mode 1, interim
     * updates are answered before processing and start/stop after it. In mode 2, every packet is
     * answered first. In any other mode, every packet is answered after processing, so the reply
     * carries whatever the processor put into it. Only start and stop are counted among
     * non-updates; other status types, including -1, are counted nowhere.
     */
    private void processAccountingRequest(
        final N nas,
        final int accountingStatusType,
        final boolean isAccountingUpdate,
        final Date time)
        throws InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        if (isAccountingUpdate) {
            loggerUpdate.info("REQUEST:\n" + request.toString());
        }
        else {
            logger.info("REQUEST:\n" + request.toString());
        }

        switch (nas.getResponseSendMode()) {
            // Mode 1: an update is acknowledged at once, so a slow or failed database step does
            // not delay it.
            case 1 : {
                if (isAccountingUpdate) {
                    sendReponse(nas, response);
                    loggerUpdate.info("RESPONSE:\n" + response.toString());
                    processor.accountingUpdateCounter.addRequestCount();
                }

                // The commit is reached only when accountingRequest returns normally; a Throwable
                // is logged and the reply below is still sent.
                ConnectionSet connectionSet = context.getConnectionSet();
                try {
                    accountingRequest(nas, request, response, connectionSet, time);
                    connectionSet.commit();
                }
                catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
                finally {
                    connectionSet.close();
                }

                if (!isAccountingUpdate) {
                    sendReponse(nas, response);
                    logger.info("RESPONSE:\n" + response.toString());

                    if (accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_START) {
                        processor.accountingStartCounter.addRequestCount();
                    }
                    else if (accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_STOP) {
                        processor.accountingStopCounter.addRequestCount();
                    }
                }
                break;
            }
            // Mode 2: the reply goes out before processing, so anything the processor adds to
            // response is not sent.
            case 2 : {
                sendReponse(nas, response);

                if (isAccountingUpdate) {
                    loggerUpdate.info("RESPONSE:\n" + response.toString());
                    processor.accountingUpdateCounter.addRequestCount();
                }
                else {
                    logger.info("RESPONSE:\n" + response.toString());

                    if (accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_START) {
                        processor.accountingStartCounter.addRequestCount();
                    }
                    else if (accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_STOP) {
                        processor.accountingStopCounter.addRequestCount();
                    }
                }

                ConnectionSet connectionSet = context.getConnectionSet();
                try {
                    accountingRequest(nas, request, response, connectionSet, time);
                    connectionSet.commit();
                }
                catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
                finally {
                    connectionSet.close();
                }
                break;
            }
            // Any other mode: processing first, then the reply, even if processing threw.
            default : {
                ConnectionSet connectionSet = context.getConnectionSet();
                try {
                    accountingRequest(nas, request, response, connectionSet, time);
                    connectionSet.commit();
                }
                catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
                finally {
                    connectionSet.close();
                }

                sendReponse(nas, response);

                if (isAccountingUpdate) {
                    loggerUpdate.info("RESPONSE:\n" + response.toString());
                    processor.accountingUpdateCounter.addRequestCount();
                }
                else {
                    logger.info("RESPONSE:\n" + response.toString());

                    if (accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_START) {
                        processor.accountingStartCounter.addRequestCount();
                    }
                    else if (accountingStatusType == RadiusAttribute.ACCT_STATUS_TYPE_STOP) {
                        processor.accountingStopCounter.addRequestCount();
                    }
                }
                break;
            }
        }
    }

    /**
     * The processor's response is sent in finally, so the NAS gets a reply even when processing
     * throws; no connection log is written.
     */
    protected void accessRequest0(N nas,
                                  RadiusPacket request,
                                  RadiusPacket response,
                                  ConnectionSet connectionSet,
                                  Date time)
        throws BGException, InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        try {
            processor.accessRequest(this, nas, 0, request, response, connectionSet);
        }
        finally {
            sendReponse(nas, response);
            logger.info("RESPONSE:\n" + response.toString());
        }
    }

    /**
     * Wraps processor.accessRequest with optional request and response byte logging; the response
     * is always encoded and sent in finally.
     */
    protected void accessRequest(N nas,
                                  RadiusPacket request,
                                  RadiusPacket response,
                                  ConnectionSet connectionSet,
                                  Date time)
        throws BGException, InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        // запись входящего пакета
        ConnectionLogEntry entry = null;
        if( ConnectionLogEntry.coordEnable )
        {
            // writeRecord fills coords with the log id, chunk id and position of the stored bytes,
            // which are copied into the entry below.
            int[] coords = new int[3];
            // Rewound so the whole packet is written from its first byte, however far earlier
            // reads moved the position.
            data.rewind();
            context.writeRecord( nas, coords, data, time.getTime() );

            entry = new ConnectionLogEntry();
            entry.setApplicationId( processor.applicationId );
            entry.setDeviceId( nas.getId() );
            entry.setDevicePort( request.getIntAttribute( -1, RadiusAttribute.TYPE_NAS_PORT, 0 ) );
            entry.setTime( time );
            entry.setAcctSessId( request.getStringAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, "" ) );
            // Access entries use log type 1; accountingRequest uses 2.
            entry.setLogType( 1 );
            entry.setRequestDataLogId( coords[0] );
            entry.setRequestChunkId( coords[1] );
            entry.setRequestPosition( coords[2] );
        }

        try
        {
            processor.accessRequest( this, nas, 0, request, response, connectionSet );
        }
        finally
        {
            // The response is encoded here rather than through sendReponse, so the bytes logged
            // are the same bytes sent.
            ByteBuffer responseData = ByteBuffer.allocate( RadiusPacket.MAX_LENGTH );
            response.write( responseData, nas.getSecret() );
            responseData.flip();

            // запись выходящего пакета
            if( ConnectionLogEntry.coordEnable )
            {
                int[] coords = new int[3];
                context.writeRecord( nas, coords, responseData, time.getTime() );
                // Rewound after logging so send transmits the buffer from the start.
                responseData.rewind();
                entry.setResponseDataLogId( coords[0] );
                entry.setResponseChunkId( coords[1] );
                entry.setResponsePosition( coords[2] );

                // The entry is saved only once the response coordinates are set, so one row holds
                // both request and response positions.
                ConnectionLogEntryDao dataLogEntryDao = new ConnectionLogEntryDao(connectionSet, processor.moduleId );
                dataLogEntryDao.update( entry );
            }

            send( clientAddress, responseData );
            logger.info("RESPONSE:\n" + response.toString());
        }
    }

    /**
     * Only the request bytes are logged here, and the entry is written through the same
     * ConnectionSet before the processor runs.
     */
    protected void accountingRequest(N nas,
                                      RadiusPacket request,
                                      RadiusPacket response,
                                      ConnectionSet connectionSet,
                                      Date time)
        throws BGException, InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        // запись пакета в лог
        if( ConnectionLogEntry.coordEnable )
        {
            int[] coords = new int[3];
            // Rewound so the stored record starts at the packet's first byte.
            data.rewind();
            context.writeRecord( nas, coords, data, time.getTime() );
            ConnectionLogEntry entry = new ConnectionLogEntry();
            entry.setApplicationId( processor.applicationId );
            entry.setDeviceId( nas.getId() );
            entry.setDevicePort( request.getIntAttribute( -1, RadiusAttribute.TYPE_NAS_PORT, 0 ) );
            entry.setTime( time );
            entry.setAcctSessId( request.getStringAttribute( -1, RadiusAttribute.TYPE_ACCT_SESSION_ID, "" ) );
            entry.setLogType( 2 );
            entry.setRequestDataLogId( coords[0] );
            entry.setRequestChunkId( coords[1] );
            entry.setRequestPosition( coords[2] );
            new ConnectionLogEntryDao( connectionSet, processor.moduleId ).update( entry );
        }

        processor.accountingRequest(this, nas, request, response, connectionSet, time);
    }

    /**
     * Encodes the response with the NAS secret, flips the buffer for reading, sends it to the
     * client address and returns it.
     */
    protected ByteBuffer sendReponse(N nas, RadiusPacket response)
        throws InvalidKeyException, NoSuchAlgorithmException, IOException
    {
        ByteBuffer bb = ByteBuffer.allocate(RadiusPacket.MAX_LENGTH);
        response.write(bb, nas.getSecret());
        bb.flip();
        send(clientAddress, bb);
        return bb;
    }

    /**
     * Casts the context; this throws ClassCastException if the worker runs with a context that is
     * not a ServerContext.
     */
    public ServerContext getConext()
    {
        return (ServerContext)this.context;
    }

    public RadiusSession<N, ?> getRadiusSession()
    {
        return radiusSession;
    }

    public RadiusPacket getRequest()
    {
        return request;
    }

    public RadiusPacket getResponse()
    {
        return response;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public void setAccountId(int accountId)
    {
        this.accountId = accountId;
    }

    public boolean isSkip()
    {
        return skip;
    }

    public void setSkip(boolean dismiss)
    {
        this.skip = dismiss;
    }

    /**
     * Computed once and then cached. Vendor 43823 attribute 6, with default 0, maps 1 to 8704, 7
     * to 16896, and any other value to 512. For example, a value of 7 gives 16896, and later calls
     * return that value without reading the request. Since none of the results is 0, the cache
     * check always holds after the first call.
     */
    public int getConnectionType()
    {
        if (connectionType != 0) {
            return connectionType;
        }

        int skatServceType = request.getIntAttribute(43823, 6, 0);
        switch (skatServceType) {
            case 1 :
                connectionType = 8704;
                break;
            case 7 :
                connectionType = 16896;
                break;
            default :
                connectionType = 512;
                break;
        }
        return connectionType;
    }
}
