/*
 * Abstract RADIUS server processor. It finds the NAS that sent a packet and runs access requests
 * through the preprocess script, a State-keyed session lookup, subclass authentication and the
 * postprocess script. It dispatches accounting packets by Acct-Status-Type to the NAS start, stop
 * and update handlers. Multi-round access exchanges live in a concurrent session map: each request
 * extends a session by 8 seconds, and a scheduled cleaner purges expired ones. Forward flags come
 * from module configuration, falling back to global configuration, and decide when packets are
 * copied to fanout. Config and NAS list reload on module-config and NAS-list events, and counters
 * and connection tallies are exposed as MBean attributes.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.util.RequestCounter;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.network.processor.Processor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession.State;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPTLSAuthenticator;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection.Status;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.call.server.event.NasListModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class RadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P> extends Processor {

    /**
     * Public so request-handling code can increment them; this class itself only reads them,
     * through the PerMinute MBean getters at the end.
     */
    public final RequestCounter accountingStartCounter = new RequestCounter(60);
    public final RequestCounter accountingStopCounter = new RequestCounter(60);
    public final RequestCounter accountingUpdateCounter = new RequestCounter(60);

    public final RequestCounter authenticationAcceptCounter = new RequestCounter(60);
    public final RequestCounter authenticationRejectCounter = new RequestCounter(60);
    public final RequestCounter authenticationIgnoreCount = new RequestCounter(60);

    public final RequestCounter accountingIgnoreCount = new RequestCounter(60);
    public final RequestCounter accountingUpdateIgnoreCount = new RequestCounter(60);
    public final RequestCounter antispamIgnoreCount = new RequestCounter(60);

    /**
     * Holds only sessions that carry a State attribute. Listener workers add entries while the
     * cleaner thread removes them, hence the concurrent map.
     */
    private final Map<State, RadiusSession<N, P>> sessionMap = new ConcurrentHashMap<>();

    protected final Setup setup;
    protected final String module;
    protected final NasList<C, N> nasList;

    // отправить на обработку получение пакеты
    protected volatile boolean forwardAfterPreprocess;
    /**
     * In accountingRequest, both flags false forwards the raw packet before any script,
     * forwardAfterPreprocess alone forwards after the preprocess script, and forwardAfterProcess
     * forwards after accounting. Access packets are forwarded only when forwardAfterProcess is
     * combined with forwardAccessRequest or forwardAccessAnswer.
     */
    protected volatile boolean forwardAfterProcess;

    // отправить на обработку полученный пакет запроса доступа
    protected volatile boolean forwardAccessRequest;

    // отправить на обработку полученный пакет ответа доступа
    protected volatile boolean forwardAccessAnswer;

    // отправить на обработку полученный пакет ответа accounting
    protected volatile boolean forwardAccountingResponse;

    /**
     * Delegates with NAS list loading and event listener registration both enabled.
     */
    @Deprecated
    public RadiusProcessor(final Setup setup, final String module, final int mid, final NasList<C, N> nasList) throws BGException {
        this(setup, module, mid, nasList, true, true);
    }

    /**
     * Order matters: EAP-TLS is initialised, the NAS list is optionally loaded, the cleaner is
     * scheduled, listeners are optionally registered, and the forward flags are read last, so they
     * keep their false default until initOptions runs.
     */
    public RadiusProcessor(final Setup setup, final String module, final int moduleId, final NasList<C, N> nasList, boolean loadNasList, boolean linkReload) throws BGException {
        super(SetupParam.getApplicationId(setup), setup, moduleId);
        this.setup = setup;
        this.module = module;
        this.nasList = nasList;

        EAPTLSAuthenticator.init(setup);

        if (loadNasList) {
            reloadNasList();
        }

        // First run comes 105 seconds after construction and repeats every 105 seconds, so a
        // session past its 8-second killTime can stay in the map, and stay findable by
        // getRadiusSession, until the next run.
        setup.getScheduledExecutorService().scheduleAtFixedRate(new RadiusSessionCleaner(), 105, 105, TimeUnit.SECONDS);

        if (linkReload) {
            EventProcessor.getInstance().addListener(
                    new EventListener<>() {
                        @Override
                        public void notify(ModuleConfigModifiedEvent e, EventListenerContext ctx) {
                            // Module id 0 is handled as a change for every module. Config is
                            // reloaded before the NAS list, and the afterNasListReload hook runs
                            // last.
                            if (e.getModuleId() == 0 || e.getModuleId() == moduleId) {
                                reloadConfig();
                                reloadNasList();
                                afterNasListReload();
                            }
                        }
                    },
                    ModuleConfigModifiedEvent.class);

            // Also passes moduleId as an argument when registering, and still checks it in notify.
            // Unlike the config listener, this one does not reload config.
            EventProcessor.getInstance().addListener(
                    new EventListener<>() {
                        @Override
                        public void notify(NasListModifiedEvent e, EventListenerContext ctx) {
                            if (e.getModuleId() == moduleId) {
                                reloadNasList();
                                afterNasListReload();
                            }
                        }
                    },
                    NasListModifiedEvent.class,
                    moduleId,
                    null
            );
        }

        // Runs after the listeners are registered, so a reload fired in between would read options
        // through reloadConfig first.
        initOptions(setup, moduleId);
    }

    /**
     * Each flag is taken from the module setup, defaulting to the global setup value and then to
     * false. Example: the module lacks radius.forward.access.request and the global setup has it
     * true, so the flag becomes true. With no module setup, only global values are used.
     */
    private void initOptions(Setup setup, int moduleId) {
        ParameterMap moduleSetup = setup.getModuleSetup(moduleId);
        if (moduleSetup != null) {
            forwardAfterPreprocess = moduleSetup.getBoolean("radius.forward.after.preprocess", setup.getBoolean("radius.forward.after.preprocess", false));
            forwardAfterProcess = moduleSetup.getBoolean("radius.forward.after.process", setup.getBoolean("radius.forward.after.process", false));
            forwardAccessRequest = moduleSetup.getBoolean("radius.forward.access.request", setup.getBoolean("radius.forward.access.request", false));
            forwardAccessAnswer = moduleSetup.getBoolean("radius.forward.access.answer", setup.getBoolean("radius.forward.access.answer", false));
            forwardAccountingResponse = moduleSetup.getBoolean("radius.forward.accounting.response", setup.getBoolean("radius.forward.accounting.response", false));
        } else {
            forwardAfterPreprocess = setup.getBoolean("radius.forward.after.preprocess", false);
            forwardAfterProcess = setup.getBoolean("radius.forward.after.process", false);
            forwardAccessRequest = setup.getBoolean("radius.forward.access.request", false);
            forwardAccessAnswer = setup.getBoolean("radius.forward.access.answer", false);
            forwardAccountingResponse = setup.getBoolean("radius.forward.accounting.response", false);
        }

        getLogger().info(String.format("forwardAfterPreprocess = %s \nforwardAfterProcess = %s \n forwardAccessRequest = %s \nforwardAccessAnswer = %s \n forwardAccountingResponse = %s",
                forwardAfterPreprocess, forwardAfterProcess, forwardAccessRequest, forwardAccessAnswer, forwardAccountingResponse));
    }

    /**
     * Reloads through the static Setup.getSetup() but re-reads the flags from the setup field. The
     * nested logging context is popped in finally even if the reload throws.
     */
    protected void reloadConfig() {
        BGNestedContext.push("processor");
        try {
            getLogger().info("Reloading config");
            Setup.getSetup().reloadConfig(moduleId);
            initOptions(setup, moduleId);
        } finally {
            BGNestedContext.pop();
        }
    }

    /**
     * Borrows a pooled DB connection only for the duration of nasList.load and returns it in
     * finally, so a failed load does not leak it.
     */
    protected void reloadNasList() {
        BGNestedContext.push("processor");
        try {
            getLogger().info("Reloading nas list");
            Connection con = setup.getDBConnectionFromPool();
            try {
                nasList.load(setup, this, con, moduleId);
            } finally {
                ServerUtils.closeConnection(con);
            }
        } finally {
            BGNestedContext.pop();
        }
    }

    /**
     * Empty hook for subclasses; only the two event listeners call it, not the constructor's
     * initial load.
     */
    protected void afterNasListReload() {

    }

    /**
     * Removes sessions whose killTime has passed. ConcurrentHashMap iterators support remove and
     * tolerate concurrent puts, so no locking is used.
     */
    class RadiusSessionCleaner implements Runnable {
        @Override
        public void run() {
            BGNestedContext.push( "radius" );
            try {
                final long time = System.currentTimeMillis();
                Iterator<Map.Entry<RadiusSession.State, RadiusSession<N, P>>> i = sessionMap.entrySet().iterator();
                while (i.hasNext()) {
                    // Strictly greater: a session is removed only once the current time is past
                    // killTime.
                    if (time > i.next().getValue().killTime) {
                        i.remove();
                    }
                }
                if (getLogger().isDebugEnabled())
                    getLogger().debug("After clean old rad sessions: " + sessionMap.size());
            } finally {
                BGNestedContext.pop();
            }
        }
    }

    /**
     * Tries NAS-Identifier first, then NAS-IP-Address, then attribute 95, and finally the packet's
     * source address. Returns null if nothing matches. Example: a packet without NAS-Identifier
     * whose NAS-IP-Address is unknown to the list still resolves by source IP.
     */
    protected N getNas(SocketAddress clientAddress, RadiusPacket packet) {
        N nas = null;

        // NAS-Identifier
        final RadiusAttributeString nasIdentifier = packet.getAttribute(-1, RadiusAttribute.TYPE_NAS_IDENTIFIER);

        if (nasIdentifier != null) {
            nas = nasList.get(nasIdentifier.getValue());
        }

        if (nas == null) {
            // NAS-IP-Address
            RadiusAttribute<?> nasIP = packet.getAttribute(-1, RadiusAttribute.TYPE_NAS_IP_ADDRESS);
            if (nasIP != null) {
                try {
                    // InetAddress.getByAddress throws for raw lengths other than 4 or 16 bytes.
                    // That is logged, and the search continues with the next method.
                    nas = nasList.get(InetAddress.getByAddress(nasIP.getDataAsByteArray()));
                } catch (UnknownHostException e) {
                    getLogger().error(e.getMessage(), e);
                }
            }
        }

        if (nas == null) {
            // NAS-IPv6-Address
            final RadiusAttribute<?> nasIP = packet.getAttribute(-1, 95);
            if (nasIP != null) {
                try {
                    nas = nasList.get(InetAddress.getByAddress(nasIP.getDataAsByteArray()));
                } catch (UnknownHostException e) {
                    getLogger().error(e.getMessage(), e);
                }
            }
        }

        // Only InetSocketAddress carries an IP; other SocketAddress types leave nas null.
        if (nas == null && clientAddress instanceof InetSocketAddress address) {
            // если не нашли по имени или IP, определяем по адресу источнику пакета
            nas = nasList.get(address.getAddress());
        }

        return nas;
    }

    public NasList<C, N> getNasList() {
        return nasList;
    }

    public final Iterable<C> connections() {
        return nasList.connections();
    }

    public abstract String executeCommand(String command, String args);

    /**
     * Callback for processConnections: return true to continue, false to stop.
     */
    public static interface ConnectionIterator<C extends NasConnection<?>, N extends Nas<C, ?, ?>> {
        boolean processConnection(N nas, C con);
    }

    /**
     * A false return ends the whole traversal, not only the current NAS.
     */
    public void processConnections(ConnectionIterator<C, N> iterator) {
        for (N nas : nasList.nases()) {
            for (C con : nas.connections()) {
                if (!iterator.processConnection(nas, con)) {
                    return;
                }
            }
        }
    }

    /**
     * These four hooks run the matching script of the NAS, passing both the master and slave DB
     * connections. Subclasses may override them.
     */
    protected void preprocessAccessRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet) {
        nas.getScript().preprocessAccessRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    protected void preprocessAccountingRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet) {
        nas.getScript().preprocessAccountingRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    protected void postprocessAccessRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet) {
        nas.getScript().postprocessAccessRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    protected void postprocessAccountingRequest(final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet) {
        nas.getScript().postprocessAccountingRequest.processRequest(request, response, connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup);
    }

    /**
     * Returns the log record id that addToLog later uses to attach the response to the same
     * record.
     */
    protected int insertToLog(Date date, RadiusPacket packet) {
        return RadiusUtils.insertToLog(setup, moduleId, packet, date);
    }

    protected void addToLog(Date date, RadiusPacket packet, int recordId) {
        RadiusUtils.addToLog(setup, moduleId, packet, date, recordId);
    }

    /*
     * Обработка запроса на аутентификацию
     */
    public void accessRequest(final RadiusListenerWorker<N> req, final N nas, int logRecordId, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet) throws BGException {
        // Runs before the State attribute is read, so the preprocess script can still change the
        // request.
        preprocessAccessRequest(nas, request, response, connectionSet);

        // State
        RadiusAttribute<byte[]> stateAttribute = request.getAttribute(-1, RadiusAttribute.TYPE_STATE);
        State state = stateAttribute != null ? new State(stateAttribute.getDataAsByteArray()) : null;

        Date date = new Date();

        // A non-positive id means the caller has not logged the request yet, so a new record is
        // created here.
        if (logRecordId <= 0) {
            logRecordId = insertToLog(date, request);
        }

        // Finds a session only when the request has a State that is still in the map; otherwise a
        // new session is built.
        RadiusSession<N, P> radiusSession = getRadiusSession(request, state);

        if (radiusSession == null) {
            getLogger().debug("Create new radius session.");
            radiusSession = newRadiusSession(connectionSet.getConnection(), nas, request, state);
            // The session lives 8000 ms from now. Each follow-up request in the same exchange
            // pushes the deadline another 8 seconds forward.
            radiusSession.killTime = System.currentTimeMillis() + 8000;

            // Sessions without a State attribute are not stored and cannot be continued by a later
            // request.
            if (radiusSession.stateAttribute != null) {
                sessionMap.put(new State(radiusSession.stateAttribute), radiusSession);
            }
        } else {
            radiusSession.killTime = System.currentTimeMillis() + 8000;
        }

        // Makes the session available to the worker handling this packet.
        req.radiusSession = radiusSession;

        accessRequestImpl(req, nas, request, response, date, radiusSession, logRecordId, connectionSet);

        // Echoes the session's State so the NAS sends it back on the next round and
        // getRadiusSession can find the session. This runs after accessRequestImpl, so the state
        // set during processing is what is sent.
        if (radiusSession.stateAttribute != null) {
            response.setAttribute(new RadiusAttribute<>(-1, RadiusAttribute.TYPE_STATE, ByteBuffer.wrap(radiusSession.stateAttribute)));
        }

        // Access forwarding depends on forwardAfterProcess only; forwardAfterPreprocess has no
        // effect here.
        if (forwardAfterProcess && forwardAccessRequest) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Forward access request after processing. Packet: " + request.toString());
            }
            nas.fanoutPacket(req, request);
        }

        if (forwardAfterProcess && forwardAccessAnswer) {
            if (getLogger().isDebugEnabled())
                getLogger().debug("Forward access answer after processing. Packet: " + response.toString());
            nas.fanoutPacket(req, response);
        }

        postprocessAccessRequest(nas, request, response, connectionSet);

        // Appends the response to the request's log record.
        addToLog(date, response, logRecordId);
    }

    /**
     * Default delegates to the session; subclasses can override it to wrap or replace session
     * handling.
     */
    protected void accessRequestImpl(final RadiusListenerWorker<N> req, final N nas, final RadiusPacket request, final RadiusPacket response, final Date date, final RadiusSession<N, P> radiusSession, final int logRecordId, final ConnectionSet connectionSet) {
        radiusSession.accessRequest(this, req, nas, request, response, connectionSet, logRecordId);
    }

    /**
     * When a follow-up request omits User-Name, a clone of the one saved in the session is put
     * into the request, so later steps see the user name and the request does not share the
     * session's attribute object.
     */
    private RadiusSession<N, P> getRadiusSession(RadiusPacket request, final State state) {
        RadiusSession<N, P> session = null;
        if (state != null) {
            session = sessionMap.get(state);
            if (session != null) {
                // User-Name
                RadiusAttribute<String> uName = request.getAttribute(-1, RadiusAttribute.TYPE_USER_NAME);
                if (uName == null) {
                    request.setAttribute(session.userNameAttribute.clone());
                }
            }
        }
        return session;
    }

    /**
     * Subclasses build the session; accessRequest then sets its killTime and registers it if it
     * has a State.
     */
    protected abstract RadiusSession<N, P> newRadiusSession(Connection con, N nas, RadiusPacket request, State state);

    /**
     * Returns the connection produced by accounting, or null when the packet is skipped or its
     * status type is unknown. Example: forwardAfterPreprocess true and forwardAfterProcess false
     * forwards once, right after the preprocess script, and only if the skip flag is not set.
     */
    public C accountingRequest(RadiusListenerWorker<N> req, final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet, Date time) {
        // 1. Если forwardAfterProcess и forwardAfterPreprocess == false, то чтобы отдать пакет в fanout на обработку его нужно отправить до предобработки и всего процессинга
        if (!forwardAfterProcess && !forwardAfterPreprocess) {
            nas.fanoutPacket(req, request);
        }

        // 2. Предоюработка accounting запроса
        preprocessAccountingRequest(nas, request, response, connectionSet);

        // 3. Если каким-то предыдущим скриптом был выставлен признак пропустить обработки пакета, то скипаем процессинг и возвращаем ответ сразу
        if (req.isSkip()) {
            getLogger().info("Skip flag is true. Skip packet");
            // Returning here also skips accounting and postprocessing, so the response code is not
            // set in this method. With both forward flags false, the packet was already forwarded
            // above.
            return null;
        }

        // 4. Если установлен признак отдачи пакета после прохождения препроцессингового скрипта, но не стоит признак отправки пакета после процессинга, то отправляем пакет в fanout и идем дальше
        if (!forwardAfterProcess && forwardAfterPreprocess) {
            nas.fanoutPacket(req, request);
        }

        //процессинг пакета
        C result = accounting(req, nas, request, response, connectionSet, time);

        if (forwardAfterProcess) {
            // Runs for any forwardAfterProcess value of true, whatever forwardAfterPreprocess is,
            // so the packet is forwarded once, after accounting.
            nas.fanoutPacket(req, request);
        }

        // отправка accounting ответа в fanout
        if (forwardAfterProcess && forwardAccountingResponse) {
            getLogger().info("Add accounting response packet to queue for forwarding");
            nas.fanoutPacket(req, response);
        }

        postprocessAccountingRequest(nas, request, response, connectionSet);

        return result;
    }

    abstract protected int authentication(final RadiusListenerWorker<?> req, final N nas, final RadiusSession<N, P> radiusSession, final RadiusPacket request, final RadiusPacket response, ConnectionSet connectionSet,
                                          final int logRecordId);

    abstract protected int authorization(final RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> radiusSession, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int logRecordId,
                                         ContractManager contractManager, Contract contract, Object subject, String login);

    /**
     * A missing Acct-Status-Type reads as 0 and, like any unlisted type, yields null without
     * touching NAS connections.
     */
    protected C accounting(RadiusListenerWorker<N> req, final N nas, final RadiusPacket request, final RadiusPacket response, final ConnectionSet connectionSet, Date time) {
        // Acct-Status-Type
        int acctStatusType = request.getIntAttribute(-1, RadiusAttribute.TYPE_ACCT_STATUS_TYPE, 0);

        C result;
        switch (acctStatusType) {
            case RadiusAttribute.ACCT_STATUS_TYPE_START: {
                // Start
                result = nas.startConnection(req, request, response, connectionSet, time);
                break;
            }
            case RadiusAttribute.ACCT_STATUS_TYPE_STOP: {
                // Stop
                result = nas.stopConnection(req, request, response, connectionSet);
                break;
            }
            case RadiusAttribute.ACCT_STATUS_TYPE_INTERIM_UPDATE: {
                // Interim-Update
                result = nas.updateConnection(req, request, response, connectionSet);
                break;
            }
            default:
                result = null;
                break;
        }
        // Accounting-Response
        response.setCode(RadiusPacket.ACCOUNTING_RESPONSE);
        return result;
    }

    /**
     * Requires a public (Setup, int) constructor on the subclass; reflection failures propagate to
     * the caller.
     */
    public static RadiusProcessor<?, Nas<?, ?, ?>, ?> newInstance(Class<? extends RadiusProcessor> clazz, Setup setup, int moduleId) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        return clazz.getConstructor(Setup.class, Integer.TYPE).newInstance(setup, moduleId);
    }

    /**
     * Builds a new list on each call from every connection of every NAS.
     */
    protected List<C> getConnectionList() {
        List<C> result = new ArrayList<>();
        for (N nas : nasList.nases()) {
            for (C con : nas.connections()) {
                result.add(con);
            }
        }
        return result;
    }

    public abstract String getStatus();

    /**
     * Scans every connection of every NAS on each call, so the cost grows with the connection
     * count.
     */
    private int getConnectionsCount(final Status status) {
        int result = 0;
        for (N nas : nasList.nases()) {
            for (C con : nas.connections()) {
                if (con.getStatus() == status) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * The three status getters count connections by NasConnection status for JMX.
     */
    @MBeanAttribute
    public int getActiveConnectionsCount() {
        return getConnectionsCount(Status.working);
    }

    @MBeanAttribute
    public int getSuspendedConnectionCount() {
        return getConnectionsCount(Status.suspended);
    }

    @MBeanAttribute
    public int getStoppedConnectionCount() {
        return getConnectionsCount(Status.stopped);
    }

    /**
     * Per-minute getters report the current counts of the public RequestCounter fields above.
     */
    @MBeanAttribute
    public int getAccountingStartPerMinute() {
        return accountingStartCounter.getCount();
    }

    @MBeanAttribute
    public int getAccountingStopPerMinute() {
        return accountingStopCounter.getCount();
    }

    @MBeanAttribute
    public int getAccountingUpdatePerMinute() {
        return accountingUpdateCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessAcceptPerMinute() {
        return authenticationAcceptCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessRejectPerMinute() {
        return authenticationRejectCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessRequestIgnorePerMinute() {
        return authenticationIgnoreCount.getCount();
    }

    @MBeanAttribute
    public int getAccountingUpdateIgnorePerMinute() {
        return accountingUpdateIgnoreCount.getCount();
    }

    @MBeanAttribute
    public int getAntispamIgnorePerMinute() {
        return antispamIgnoreCount.getCount();
    }

}
