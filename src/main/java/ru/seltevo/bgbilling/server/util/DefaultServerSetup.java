/*
 * Builds and hands out JDBC connections for a server: one master pool, optional slave and trash
 * pools read from "db.slave.<name>." and "db.trash.<name>." keys, plus direct DriverManager
 * connections and a JMS factory, all bound into a JNDI "java:comp/env" tree. initConnectionPool()
 * must run before any getter, because the getters read the pool fields it fills. Master failures
 * open a 5000 ms window in which the master getter returns null. Slave failures exclude that slave
 * for 10000 ms, and slave lookups fall back to the master. Replication state sets, trace records
 * and error timestamps are shared across threads through a static mutex, concurrent maps and
 * atomics.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.errorlog.common.bean.AlarmErrorMessage;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.server.dbcp.DatabaseConnectionPool;
import ru.seltevo.bgbilling.server.dbcp.DbcpPoolableConnectionFactory;
import ru.seltevo.bgbilling.server.util.fakesql.FakeConnection;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Settings come from the inherited Preferences getters (get, getInt, getLong, getBoolean,
 * subKeyed), and every pool option is read under a per-pool key prefix.
 */
public class DefaultServerSetup extends Preferences {

    static {
        // Runs once per class load. Throwable is caught, so a missing or failing BouncyCastle
        // provider is only logged and the class still loads.
        try {
            Security.addProvider(new BouncyCastleProvider());
        } catch (Throwable e) {
            LogManager.getLogger().fatal("error add bouncycastle provider", e);
        }
    }

    private static final Logger log = LogManager.getLogger();

    /**
     * Default for "<prefix>maxIdle" when the key is absent.
     */
    private static final int MAX_IDLE_DEFAULT = 20;

    /**
     * Default for "<prefix>maxActive". isOverload() checks on the wrapped pool are measured
     * against this limit.
     */
    private static final int MAX_ACTIVE_DEFAULT = 300;

    /**
     * Static, so every instance of this class serializes its replication-set updates on one lock,
     * even though each instance owns its own sets.
     */
    private final static Object repMutex = new Object();

    /**
     * Holds pool ids flagged as lagging. An id that is absent counts as not behind, so unknown ids
     * read as usable.
     */
    private Set<String> behindMasterReplications = new HashSet<String>();
    /**
     * Holds pool ids whose last connect attempt failed. An id that is absent counts as available.
     */
    private Set<String> notAvailableReplications = new HashSet<String>();

    /**
     * Kept as an alias of isReplicationNotBehindMaster. The slave selector below still calls it to
     * skip lagging slaves.
     */
    @Deprecated
    public boolean isReplicationEnabled(String poolId)
    {
        return isReplicationNotBehindMaster(poolId);
    }
    @Deprecated
    public void setReplicationEnabled(String poolId,
            boolean enabled)
    {
        setReplicationNotBehindMaster(poolId, enabled);
    }
    /**
     * Passing true removes the id from the lagging set and false adds it. Repeating either call
     * leaves the set unchanged, because sets ignore duplicates.
     */
    public void setReplicationNotBehindMaster(String poolId, boolean replicationEnabled)
    {
        synchronized (repMutex)
        {
            if (replicationEnabled)
                behindMasterReplications.remove(poolId);
            else
                behindMasterReplications.add(poolId);
        }
    }
    public boolean isReplicationNotBehindMaster(String poolId)
    {
        synchronized (repMutex)
        {
            return ! behindMasterReplications.contains(poolId);
        }
    }
    /**
     * Set by getSlaveConnectionFromPool: cleared when a connect fails and restored on the next
     * successful connect.
     */
    public boolean isReplicationAvailable(String poolId)
    {
        synchronized (repMutex)
        {
            return ! notAvailableReplications.contains(poolId);
        }
    }
    public void setReplicationAvailable(String poolId, boolean available)
    {
        synchronized (repMutex)
        {
            if (available)
                notAvailableReplications.remove(poolId);
            else
                notAvailableReplications.add(poolId);
        }
    }

    /**
     * Master pool. It stays null if initConnectionPool() failed or "db.url" is blank, and the
     * master getters and getPoolStatus test for that.
     */
    private DatabaseConnectionPool connectionPool;

    /**
     * Keyed by the name segment of "db.slave.<name>.url". A ConcurrentHashMap lets lookups iterate
     * while initialisation inserts.
     */
    private ConcurrentHashMap<String, DatabaseConnectionPool> slavePools =
            new ConcurrentHashMap<String, DatabaseConnectionPool>();
    /**
     * Slave name mapped to the epoch millis of its last connect failure. The slave selector reads
     * it to skip that slave for MIN_TIME_FOR_SLAVE_USE.
     */
    private ConcurrentHashMap<String, Long> slaveErrorTimes =
            new ConcurrentHashMap<String, Long>();
    /**
     * 10000 ms. Example: a slave failed at t=20000, so a call at t=25000 skips it (5000 < 10000)
     * and a call at t=30000 may pick it again.
     */
    private long MIN_TIME_FOR_SLAVE_USE = 10000;

    private ConcurrentHashMap<String, DatabaseConnectionPool> trashPools =
            new ConcurrentHashMap<String, DatabaseConnectionPool>();
    /**
     * Maps table names to trash database names. Built last in initTrashPools, so it stays null if
     * building any trash pool threw.
     */
    private TrashDatabaseSelector trashSelector;

    /**
     * Three worker threads, created with each instance whether or not anything is scheduled.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3, new WorkerThreadFactory("setup-sched", null, null));

    public ScheduledExecutorService getScheduledExecutorService()
    {
        return scheduledExecutorService;
    }

    public DefaultServerSetup(String bundleName) {
        super(bundleName);
    }

    public DefaultServerSetup() {
    }

    /**
     * Counts traced borrows toward traceFreq. needTracePool resets it to 0 each time it reaches
     * the frequency.
     */
    private final AtomicLong traceFlag = new AtomicLong(0);
    /**
     * Copied from "db.trace" (default 150). Volatile so borrowing threads see the value set during
     * init. 0 or less disables tracing, and this must be set before pools are built because it
     * decides which pool class is created.
     */
    private volatile int traceFreq = 0;
    /**
     * From "db.disable.prevention.slave.overrun": any value above 0 lets an overloaded slave still
     * hand out connections instead of deferring to the master.
     */
    private boolean disablePreventionSlaveOverrun = false;

    /**
     * Reads the trace and overrun settings first, because initConnectionPool(prefix) uses
     * traceFreq to pick the pool class. Then it builds the master pool and one pool per slave
     * name.
     */
    public boolean initConnectionPool() {
        log.info("Init DB connection pools...");
        try {
            traceFreq = getInt("db.trace", 150);
            disablePreventionSlaveOverrun = getInt("db.disable.prevention.slave.overrun", 0) > 0;

            // An exception here, such as the strict sql_mode check failing, skips the assignment,
            // so connectionPool stays null and the method returns false.
            connectionPool = initConnectionPool("db.");

            // subKeyed("db.slave.") yields the distinct names after the prefix. For example, keys
            // "db.slave.r1.url" and "db.slave.r1.user" give the one name "r1".
            for (String name : subKeyed("db.slave.").keySet()) {
                log.info("Init slave pool {}", name);
                slavePools.put(name, initConnectionPool("db.slave." + name + "."));
            }
        } catch (Exception ex) {
            log.error("error init DB connection pools", ex);
        }
        // Success means only that the master pool exists. A slave whose setup threw is just
        // logged, and slaves after it are never built.
        return connectionPool != null;
    }

    /**
     * Must run after initConnectionPool(), since its pools use the traceFreq set there. The
     * selector is built after the pools and receives this instance.
     */
    protected void initTrashPools() {
        log.info("Init trash pools...");
        try {
            for (String name : subKeyed("db.trash.").keySet()) {
                log.info("Init trash pool {}", name);
                trashPools.put(name, initConnectionPool("db.trash." + name + "."));
            }
            trashSelector = new TrashDatabaseSelector(this);
        } catch (Exception e) {
            log.error("error init trash pools", e);
        }
    }

    public void initJNDI() {
        // Any value other than "true" (case ignored) turns JNDI binding off. It is on by default.
        if (Boolean.valueOf(System
                .getProperty("setup.jndi.init", "true"))) {
            log.info("Init JNDI...");
            try {
                Context current = getEnvironment();
                // Binds the same object under two spellings, so both "java:comp/env/Setup" and
                // "java:comp/env/setup" resolve.
                current.bind("Setup", this);
                current.bind("setup", this);
            } catch (NamingException e) {
                log.error("error init JNDI", e);
            }
        }
    }

    /**
     * Each call builds a fresh InitialContext on the org.apache.naming factory. If "java:comp/env"
     * is missing, it looks up or creates "java:comp" and then creates "env" under it, so later
     * calls find the tree already there.
     */
    public static Context getEnvironment() throws NamingException {
        Properties params = new Properties();
        params.put(Context.INITIAL_CONTEXT_FACTORY,
                "org.apache.naming.java.javaURLContextFactory");
        params.put(Context.URL_PKG_PREFIXES, "org.apache.naming");
        Context ctx = new InitialContext(params);
        try {
            ctx = (Context) ctx.lookup("java:comp/env");
        } catch (NamingException e) {
            try {
                ctx = (Context) ctx.lookup("java:comp");
            } catch (NamingException e2) {
                ctx = ctx.createSubcontext("java:comp");
            }
            ctx = ctx.createSubcontext("env");
        }
        return ctx;
    }

    /**
     * Создаем базовый пул коннектов из указанных параметров
     */
    private DatabaseConnectionPool initConnectionPool(String prefix) throws Exception {
        // Local name shadows the master-pool field. From here on the field is not touched.
        GenericObjectPool<Connection> connectionPool = null;

        // The driver class always comes from "db.driver", whatever the prefix, so all pools share
        // one driver.
        String dbDriver = get("db.driver", null);
        // A system property "<prefix>url" wins over the configured value, so an URL can be
        // overridden from the JVM command line.
        String dbURL = System.getProperty(prefix + "url", get(prefix + "url", null));
        String dbUser = get(prefix + "user", null);
        String dbPswd = get(prefix + "pswd", null);

        int maxIdle = getInt(prefix + "maxIdle", MAX_IDLE_DEFAULT);
        int maxActive = getInt(prefix + "maxActive", MAX_ACTIVE_DEFAULT);

        // A blank URL returns null before the driver is loaded or any pool is built.
        if (Utils.isBlankString(dbURL))
            return null;

        // Instantiating the driver class makes it available to DriverManager before
        // DriverManagerConnectionFactory asks for connections.
        Class.forName(dbDriver).getConstructor().newInstance();

        if (traceFreq > 0) {
            // The tracing subclass records the borrower's stack for sampled borrows and drops the
            // record on return, so trace holds only connections still checked out.
            connectionPool = new GenericObjectPool<Connection>(null) {
                @Override
                public Connection borrowObject() throws Exception {
                    Connection result = super.borrowObject();
                    if (needTracePool()) {
                        // Element 0 of this stack is this overridden borrowObject.
                        // getPoolStackTrace prints from element 2 onward.
                        trace.put(result, new Throwable().getStackTrace());
                    }
                    return result;
                }
                @Override
                public void returnObject(final Connection obj) throws Exception {
                    // Removed before the connection goes back to the pool, so an idle connection
                    // is never listed as held.
                    trace.remove(obj);
                    super.returnObject(obj);
                }
            };
        } else {
            connectionPool = new GenericObjectPool<Connection>(null);
        }

        ConnectionFactory connectionFactory =
                new DriverManagerConnectionFactory(dbURL, dbUser, dbPswd);

        connectionPool.setMaxIdle(maxIdle);
        connectionPool.setMaxActive(maxActive);

        connectionPool.setTestOnBorrow(getBoolean(prefix + "testOnBorrow", true));
        connectionPool.setTestOnReturn(getBoolean(prefix + "testOnReturn", false));
        connectionPool.setTimeBetweenEvictionRunsMillis(getLong(prefix + "timeBetweenEvictionRunsMillis", 30000));
        // Default 30 * 60 * 1000 = 1800000 ms. Idle connections older than 30 minutes can be
        // evicted by the run every 30000 ms.
        connectionPool.setMinEvictableIdleTimeMillis(getLong(prefix + "minEvictableIdleTimeMillis", 30 * 60 * 1000));
        connectionPool.setTestWhileIdle(getBoolean(prefix + "testWhileIdle", true));
        // The default of -1 leaves soft idle eviction off unless configured.
        connectionPool.setSoftMinEvictableIdleTimeMillis(getLong(prefix + "softMinEvictableIdleTimeMillis", -1));
        connectionPool.setNumTestsPerEvictionRun(getInt(prefix + "numTestsPerEvictionRun", 3));
        connectionPool.setLifo(getBoolean(prefix + "lifo", false));

        // The default of -1 is passed through unchanged to the validation of the "SELECT 1" query.
        int validationTimeout = getInt(prefix + "validationTimeout", -1);
        boolean defaultAutocommit = getBoolean(prefix + "defaultAutoCommit", true);
        // The instance is not kept. The connectionPool passed in is the object that
        // DatabaseConnectionPool wraps next.
        new DbcpPoolableConnectionFactory(connectionFactory, connectionPool, null, "SELECT 1", validationTimeout, false,
                defaultAutocommit);

        DatabaseConnectionPool result = new DatabaseConnectionPool(connectionPool);

        // "db." maps to "master". Any other prefix loses its first three characters:
        // "db.slave.r1." becomes "slave.r1." and "db.trash.t1." becomes "trash.t1.", trailing dot
        // kept.
        String poolname = prefix.equals("db.") ? "master" : prefix.substring(3);
        try {
            Context ctx = getEnvironment();
            try {
                // Looks up or creates the "jdbc" subcontext, so the first pool creates it and
                // later pools reuse it.
                ctx = (Context) ctx.lookup("jdbc");
            } catch (NamingException e) {
                ctx = ctx.createSubcontext("jdbc");
            }
            log.info("Binding JDBC pool \"" + poolname + "\" to " + ctx.composeName(poolname, "java:comp/env/jdbc"));
            ctx.bind(poolname, result.getDataSource());

            AnnotatedMBean.register(result, poolname);
        } catch (Exception e) {
            log.error("error binding JDBC pool \"" + poolname + "\"", e);
        }

        // Runs after binding, and its BGException escapes this method, so a strict-mode database
        // aborts this pool's setup while its JNDI name stays bound.
        checkDB(poolname);

        return result;
    }

    /**
     * The URL tested is always "db.url", and the connection comes from getDBConnection(), a direct
     * non-pooled master connection, whatever poolname is passed. Only the name in the message
     * varies.
     */
    private void checkDB(String poolname) throws BGException {
        String dbUrl = get("db.url");
        if (log.isDebugEnabled())
            log.debug("db.url = {}", dbUrl);
        // Only MariaDB and MySQL URLs are checked. Every other URL, such as PostgreSQL, passes at
        // once.
        if (!dbUrl.contains(":mariadb:") && !dbUrl.contains(":mysql:")) {
            log.debug("skip check (not mariadb or not mysql)");
            return;
        }
        try {
            try (
                 Connection con = getDBConnection();
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT @@sql_mode");
                ){
                // Starts as empty, so a query that returns no row passes the check.
                String sql_mode = "";
                if (rs.next()) {
                    sql_mode = rs.getString(1);
                }
                if (log.isDebugEnabled())
                    log.debug("sql_mode = {}", sql_mode);
                // Example: sql_mode "STRICT_TRANS_TABLES,NO_ZERO_DATE" contains a strict flag and
                // throws, while "NO_ENGINE_SUBSTITUTION" passes.
                if (sql_mode.contains("STRICT_ALL_TABLES") || sql_mode.contains("STRICT_TRANS_TABLES"))
                    throw new BGException("db " + poolname + " in strict-mode, check sql_mode variable (" + sql_mode + ")");
            }
        } catch (BGException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new BGException("error check DB (" + poolname+ ")", ex);
        }
    }

    /**
     * Reads the volatile field once so one call sees a single value. 1 traces every borrow. With
     * 150, the counter hits 150 on every 150th borrow, is reset to 0, and that borrow alone is
     * traced.
     */
    private boolean needTracePool() {
        int traceFreq = this.traceFreq;
        if (traceFreq > 0) {
            if (traceFreq == 1)
                return true;
            else if (traceFlag.incrementAndGet() == traceFreq) {
                traceFlag.set(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the "mq." keys and JNDI name "connectionFactory" with no fallback factory, so it
     * returns null when "mq.url" is unset or creation fails.
     */
    public Object initMQ()
    {
        try {
            return initMQ0("mq.", "connectionFactory", null);
        } catch (Exception e) {
            log.error("error init MQ", e);
        }
        return null;
    }

    /**
     * Returns the factory even if binding failed, so callers can still use it. A null URL makes it
     * use def, and a null def skips binding.
     */
    private Object initMQ0(String prefix, String name, javax.jms.ConnectionFactory def)
    {
        Object factory = null;

        String mqURL = System.getProperty(prefix + "url", get(prefix + "url", null));
        String mqUser = get(prefix + "user", null);
        String mqPswd = get(prefix + "pswd", null);

        if (mqURL != null) {
            try {
                // Loaded by reflection, so the ActiveMQ class is only needed at run time when an
                // MQ URL is configured. Its arguments are passed in the order user, password, URL.
                Constructor<?> constructor =
                    Class.forName("org.apache.activemq.ActiveMQConnectionFactory").getConstructor(String.class, String.class, String.class);
                factory = constructor.newInstance(mqUser, mqPswd, mqURL);
            } catch (Exception e) {
                log.error("error init MQ0", e);
            }
        } else
            factory = def;

        if (factory != null) {
            try {
                Context ctx = getEnvironment();
                try {
                    ctx = (Context) ctx.lookup("mq");
                } catch (NamingException e) {
                    // Looks up or creates the "mq" subcontext under "java:comp/env", as the JDBC
                    // binding does for "jdbc".
                    ctx = ctx.createSubcontext("mq");
                }
                log.info("Binding javax.jms.ConnectionFactory["+factory+"] to " + ctx.composeName(name, "java:comp/env/mq"));
                ctx.bind(name, factory);
            } catch (Exception ex) {
                log.error("error init MQ0", ex);
            }
        }
        return factory;
    }

    /**
     * Keyed by the borrowed Connection. It stays empty while traceFreq is 0 or less, because the
     * plain pool class never writes to it.
     */
    private final ConcurrentMap<Object, StackTraceElement[]> trace =
            new ConcurrentHashMap<Object, StackTraceElement[]>();

    /**
     * Epoch millis of the last master connect failure. 0 means no failure is pending.
     */
    private AtomicLong lastMasterErrorTime = new AtomicLong();

    private static final long MASTER_RETEST_INTERVAL = 5000L;

    /**
     * Always asks for autocommit mode.
     */
    public final Connection getDBConnectionFromPool() {
        return getDBConnectionFromPool(true);
    }

    /**
     * Получаем коннект из пула master базы.
     * После ошибки соединения в течение MASTER_RETEST_INTERVAL возвращает null.
     *
     * @param autoCommit - переключение соединения в режим autocommit
     * @return возвращает полученное соединение
     */
    public final Connection getDBConnectionFromPool(boolean autoCommit) {
        // Without a master pool, returns null at once and raises no alarm.
        if (connectionPool == null) {
            return null;
        }
        Connection con = null;
        long lastMasterErrorTime = this.lastMasterErrorTime.get();
        if (lastMasterErrorTime != 0L) {
            long now = System.currentTimeMillis();
            // Example: failure at t=1000. A call at t=4000 gets null (3000 < 5000). A call at
            // t=6500 clears the mark and retries.
            if (now - lastMasterErrorTime < MASTER_RETEST_INTERVAL) {
                return null;
            } else {
                // compareAndSet clears only the timestamp that was read, so a newer failure
                // recorded by another thread in between is kept.
                this.lastMasterErrorTime.compareAndSet(lastMasterErrorTime, 0L);
                // allow to use
            }
        }

        try {
            // Overload only raises an alarm. The connection is still requested below, so the call
            // may block or fail in the pool.
            if (connectionPool.isOverload()) {
                log.error("Pool [" + bundleName + "]: Connections limit is over!!!!!");
                String key = "db.master.connection.limit.over";
                long time = System.currentTimeMillis();
                // The alarm body embeds pool status and traced stacks. needAlarmSend is called
                // with a 30000 ms window for this key and time.
                if (AlarmSender.needAlarmSend(key, time, 30000)) {
                    String message =
                            "Это может привести к снижению времени отклика системы.\n" +
                            "Необходимо предпринять меры по ускорению работы Master базы данных.\n\n"
                            + getPoolStatus() + "\n\n" + getPoolStackTrace();

                    AlarmErrorMessage alarm = new AlarmErrorMessage(key,
                        "Достигнут лимит одновременных подключений к Master базе",
                        message);
                    alarm.setDumpStackTrace(true);
                    AlarmSender.sendAlarm(alarm, time);
                }
            }
            con = connectionPool.getDataSource().getConnection();
            // Set only when it differs from the request, which skips a driver round trip for a
            // connection already in the wanted mode.
            if (con.getAutoCommit() != autoCommit) {
                con.setAutoCommit(autoCommit);
            }
        } catch (Exception ex) {
            String key = "db.master.connect.error";
            long time = System.currentTimeMillis();
            if (AlarmSender.needAlarmSend(key, time, 10000)) {
                String message =
                        "Необходимо срочно восстановить соединение с Master базой.\n\n" + getPoolStatus() + "\n\n" + getPoolStackTrace();

                AlarmErrorMessage alarm = new AlarmErrorMessage(key,
                        "Ошибка соединения с Master базой данных",
                        message, ex);
                alarm.setDumpStackTrace(true);
                AlarmSender.sendAlarm(alarm, time);
            }

            // Starts the 5000 ms window in which every caller gets null without touching the pool.
            this.lastMasterErrorTime.set(time);
            log.error("error get DB connection from pool", ex);
        }
        // Returns null after any failure. Callers must check it.
        return con;
    }

    public final Connection getDBSlaveConnectionFromPool() {
        return getDBSlaveConnectionFromPool(null);
    }

    /**
     * Получаем коннект из slave базы. Если slave нет, то из пула.
     *
     * @return возвращает полученное соединение
     */
    public final Connection getDBSlaveConnectionFromPool(final Connection master) {
        // The master parameter, if non-null, is the fallback used when no slave gives a
        // connection; otherwise a fresh master connection is fetched.
        Connection con = null;
        if (slavePools.size() > 0) {
            try {
                DatabaseConnectionPool prefPool = null;
                String prefId = null;

                long now = System.currentTimeMillis();
                float minRatio = Float.MAX_VALUE;
                // Picks the lowest load ratio among slaves not flagged as lagging and not failed
                // within MIN_TIME_FOR_SLAVE_USE. Example: r1 at 0.4 and r2 at 0.2 gives r2. On a
                // tie the first one iterated wins, because the comparison is strict.
                for (Map.Entry<String, DatabaseConnectionPool> me : slavePools.entrySet()) {
                    String key = me.getKey();
                    DatabaseConnectionPool pool = me.getValue();

                    if (!this.isReplicationEnabled(key))
                        continue;
                    Long errorTime = slaveErrorTimes.get(key);
                    if (errorTime != null && now - errorTime < MIN_TIME_FOR_SLAVE_USE)
                        continue;

                    float ratio = pool.getLoadRatio();
                    if (ratio < minRatio) {
                        prefPool = pool;
                        prefId = key;
                        minRatio = ratio;
                    }
                }
                try {
					// prefPool stays null when every slave was skipped, which leads to the master
					// fallback below.
					if (prefPool != null) {
						boolean slaveOk = true;
						if (prefPool.isOverload()) {
                            log.error("Slave Pool [" + bundleName + ":" + prefId + "]: Connections limit is over!!!!!");
                            String key = "db.slave.connection.limit.over";
						    String message =
                                "Это может привести к снижению времени отклика системы.\n" +
                                "Необходимо предпринять меры по ускорению работы Slave баз данных.\n\n"
                                + getPoolStatus();
							AlarmSender.sendAlarm(
									key,
									30000,
									"Достигнут лимит одновременных подключений к Slave базам",
									message);
							// With the default setting this is false, so an overloaded slave gives
							// no connection and the call falls to the master. The slave's error
							// time is cleared, so it stays eligible next call.
							slaveOk = disablePreventionSlaveOverrun;
                            slaveErrorTimes.remove(prefId);
						}
						if (slaveOk) {
							con = prefPool.getDataSource().getConnection();
							con.setAutoCommit(true);
						}
					}
				} catch (Exception ex) {
					String key = "db.slave.connect.error";
					String message =
					        "Ошибка соединения с Slave базой данных: "
							        + prefId
							        + ". \nВместо соединения с данной базой было использовано соединение с Master базой. \nНеобходимо срочно восстановить соединение с Slave базой "
							        + prefId + '.';
                    AlarmSender.sendAlarm(key, 30000, "Ошибка соединения с Slave базой данных", message, ex);
                    // Excludes this slave from selection for the next 10000 ms.
                    slaveErrorTimes.put(prefId, now);
                    log.error("error get DB slave connection from pool", ex);
                }
            } catch (Exception e) {
                log.error("error get DB slave connection from pool", e);
            }
        }
        // A slave failure or no usable slave returns the caller's master connection if given,
        // otherwise a new master connection, which can itself be null.
        if (con == null)
            if (master == null)
                con = getDBConnectionFromPool();
            else
                con = master;
        return con;
    }

    /**
     * Has no case in the switch below, so this fallback type leaves the result null.
     */
    public static final int RETURN_NULL = -1;
    public static final int RETURN_FAKE = 0;
    public static final int RETURN_SLAVE = 1;
    public static final int RETURN_MASTER = 2;

    /**
     * Picks the trash pool mapped to the table. An overloaded trash pool yields a FakeConnection
     * rather than a fallback. Other misses follow retType, and any exception, including an unbuilt
     * selector, yields a FakeConnection whatever retType is.
     */
    public final Connection getDBTrashConnectionFromPool(String tableName, int retType) {
        Connection result = null;
        try {
            String trashBase = trashSelector.getDatabaseName(tableName);
            if (trashBase != null) {
                DatabaseConnectionPool trashPool = trashPools.get(trashBase);
                if (trashPool != null) {
                    if (trashPool.isOverload()) {
                        result = new FakeConnection();
                        log.error("Trash Pool [" + trashBase + "]: Connections limit is over!");
                        String key = "db.trash.connection.limit.over";
                        String message =
                            "Это может привести к недостоверности получаемых данных.\n" +
                            "Необходимо предпринять меры по ускорению работы Trash баз данных.\n\n"
                            + getPoolStatus();
                        AlarmSender.sendAlarm(
                                key,
                                30000,
                                "Достигнут лимит одновременных подключений к Trash базам",
                                message);
                    } else {
                        result = trashPool.getDataSource().getConnection();
                        result.setAutoCommit(true);
                    }
                }
            }
            // Reached when the table maps to no trash database, or to a name with no pool.
            if (result == null) {
                switch (retType) {
                    case RETURN_FAKE:
                        result = new FakeConnection();
                        break;
                    case RETURN_SLAVE:
                        result = getDBSlaveConnectionFromPool();
                        break;
                    case RETURN_MASTER:
                        result = getDBConnectionFromPool();
                        break;
                }
            }
        } catch (Exception e) {
            result = new FakeConnection();
            log.error("error get DB trash connection from pool", e);
        }
        return result;
    }

    public final Connection getDBTrashOrMasterConnectionFromPool(String tableName) {
        return getDBTrashConnectionFromPool(tableName, RETURN_MASTER);
    }

    public final Connection getDBTrashOrSlaveConnectionFromPool(String tableName) {
        return getDBTrashConnectionFromPool(tableName, RETURN_SLAVE);
    }

    /**
     * Получаем коннект из указанной slave базы.
     *
     * @param poolId ключ пула slave баз данных к которой нужно подключиться.
     * @return возвращает полученное соединение
     */
    public final Connection getSlaveConnectionFromPool(String poolId) {
        Connection con = null;
        try {
            if (poolId != null) {
                DatabaseConnectionPool pool = slavePools.get(poolId);
                if (pool != null) {
                    con = pool.getDataSource().getConnection();
                    con.setAutoCommit(true);
                    // A success after a recorded failure sends a recovery alarm. The available
                    // flag is restored only when needAlarmSend allows that alarm.
                    if (!isReplicationAvailable(poolId)) {
                        // передаем аларм о том, что соединение возобновлено
                        String key = "slave.enable";
                        long time = System.currentTimeMillis();
                        if (AlarmSender.needAlarmSend(key, time, 60000)) {
                            String message = "Восстановлено соединение с Slave БД с идентификатором  '" + poolId + "' ";
                            AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Восстановлена работа со Slave БД", message), time);
                            Setup.getSetup().setReplicationAvailable(poolId, true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            String key = "db.slave.connect.error";
            long time = System.currentTimeMillis();
            // Alarms and marks the slave unavailable only on the first failure, while it is still
            // flagged available, so repeated failures do not repeat the alarm.
            if (isReplicationAvailable(poolId) && AlarmSender.needAlarmSend(key, time, 30000)) {
                String message =
                        "Ошибка соединения с Slave базой данных: " + poolId + ". \n"
                        + "Необходимо срочно восстановить соединение с Slave базой " + poolId + ".";
                AlarmErrorMessage alarm = new AlarmErrorMessage(key,
                        "Ошибка соединения с Slave базой данных", message, e);
                AlarmSender.sendAlarm(alarm, time);

                setReplicationAvailable(poolId, false);
            }
            log.error("error get slave connection from pool", e);
        }
        return con;
    }

    /**
     * Получаем название всех slave баз.
     *
     * @return название slave баз.
     */
    public final Set<String> getSlaveBaseId() {
        // Returns the map's live key view, so it reflects pools added later and is not a copy.
        return slavePools.keySet();
    }

    /**
     * Получаем название всех trash баз.
     *
     * @return название trash баз.
     */
    public final Set<String> getTrashBaseId() {
        return trashPools.keySet();
    }

    /**
     * Получаем коннект из указанной trash базы.
     *
     * @param poolId ключ пула trash баз данных к которой нужно подключиться.
     * @return возвращает полученное соединение
     */
    public final Connection getTrashConnectionFromPool(String poolId) {
        // Returns null for a null or unknown id or on failure. There is no alarm and no fallback.
        Connection con = null;
        try {
            if (poolId != null) {
                DatabaseConnectionPool pool = trashPools.get(poolId);
                if (pool != null) {
                    con = pool.getDataSource().getConnection();
                    con.setAutoCommit(true);
                }
            }
        } catch (Exception e) {
            log.error("error get trash connection from pool", e);
        }
        return con;
    }

    /**
     * Возвращаем в пул
     *
     * @param con коннект которое необходимо вернуть в пул
     */
    @Deprecated
    public final void returnConToPool(final Connection con) {
        ServerUtils.closeConnection(con);
    }

    /**
     * Returns "" when no master pool exists, even if slave or trash pools do. Otherwise it gives
     * one line for the master, then one per slave and per trash pool.
     */
    public String getPoolStatus() {
        if (connectionPool == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer("Connections pool to Master status ");

        sb.append(poolStatus(connectionPool.getPool()));

        for (Map.Entry<String, DatabaseConnectionPool> me : slavePools.entrySet()) {
            String name = me.getKey();
            GenericObjectPool<Connection> pool = me.getValue().getPool();
            sb
                    .append('\n')
                    .append("Connections pool to Slave \"" + name + "\" status ")
                    .append(poolStatus(pool));
        }

        for (Map.Entry<String, DatabaseConnectionPool> me : trashPools.entrySet()) {
            String name = me.getKey();
            GenericObjectPool<Connection> pool = me.getValue().getPool();
            sb
                    .append('\n')
                    .append("Connections pool to Trash \"" + name + "\" status ")
                    .append(poolStatus(pool));
        }

        return sb.toString();
    }

    /**
     * Needs a built master pool. It delegates to the wrapper's load ratio.
     */
    public float getMasterPoolLoad() {
        return connectionPool.getLoadRatio();
    }

    /**
     * Example output: "Idle: 2; Active: 5; maxActive: 300; maxIdle: 20".
     */
    private String poolStatus(GenericObjectPool<Connection> connectionPool) {
        return new StringBuilder()
        .append("Idle: " + connectionPool.getNumIdle() + "; ")
        .append("Active: " + connectionPool.getNumActive() + "; ")
        .append("maxActive: " + connectionPool.getMaxActive() + "; ")
        .append("maxIdle: " + connectionPool.getMaxIdle()).toString();
    }

    /**
     * Lists each connection still checked out that was sampled at borrow, with its borrower stack
     * from element 2 onward. The text is also logged at info level.
     */
    public String getPoolStackTrace() {
        StringBuilder sb = new StringBuilder(100);
        if (traceFreq > 0) {
            sb.append("db.trace=")
                .append(traceFreq).append(" (trace frequency)")
                .append('\n').append('\n');
            for (Map.Entry<Object, StackTraceElement[]> e : trace.entrySet()) {
                sb.append(e.getKey()).append('\n');
                StackTraceElement[] trace = e.getValue();
                for (int i = 2; i < trace.length; i++) {
                    sb.append("\tat " + trace[i]).append('\n');
                }
                sb.append('\n');
            }
        } else {
            sb.append("Pool trace is off. Check db.trace option");
        }
        if (sb.length() == 0) {
            sb.append("No connections to db");
        }
        String result = sb.toString();
        log.info(result);
        return result;
    }

    /**
     * Lazily filled from the "db." keys by getDatabaseData, then reused.
     */
    protected DatabaseData databaseData = null;

    /**
     * Возвращает прямое подключение к базе данных
     */
    public Connection getDBConnection(boolean autoCommit) {
        Connection con = null;
        try {
            DatabaseData databaseData = getDatabaseData();
            Class.forName(databaseData.dbDriver).getConstructor().newInstance();
            con = DriverManager.getConnection(databaseData.dbUrl, databaseData.dbUser, databaseData.dbPswd);
            con.setAutoCommit(autoCommit);
        } catch (Exception ex) {
            log.error("dbDriver = {}", databaseData.dbDriver);
            log.error("dbUrl = {}", databaseData.dbUrl);
            log.error("dbUser = {}", databaseData.dbUser);
            log.error("Error get DB connection", ex);
        }
        return con;
    }

    /**
     * Возвращает прямое соединение с базой
     */
    public Connection getDBConnection() {
        return getDBConnection(true);
    }

    /**
     * Acts only if a "log" directory exists under the working directory. It exports that path with
     * a trailing separator and the config file name as system properties before reconfiguring
     * Log4j.
     */
    public void logConfigure(String log) {
        File logDir = new File("log");
        if (logDir.exists() && logDir.isDirectory()) {
            System.setProperty("log.dir.path", logDir.getAbsolutePath() + File.separator);
            System.setProperty("log4j.configurationFile", log);

            Configurator.reconfigure();
        }
    }

    /**
     * Возвращает используемый тип базы данных
     */
    public DatabaseType dbType() {
        return getDatabaseData().dbType;
    }

    /**
     * Возвращает имя используемой схемы в качестве базы данных
     */
    public String dbSchema() {
        return getDatabaseData().dbSchema;
    }


    /**
     * Возвращает данные для подключения к базе данных
     */
    public DatabaseData getDatabaseData() {
        // Built on first call and then cached. "db.url" must be set, because contains is called on
        // it.
        if (databaseData == null) {
            databaseData = new DatabaseData();

            databaseData.dbDriver = get("db.driver", null);
            databaseData.dbUrl = get("db.url", null);
            databaseData.dbUser = get("db.user", null);
            databaseData.dbPswd = get("db.pswd", null);
            // The schema defaults to the user name when "db.schema" is absent.
            databaseData.dbSchema = get("db.schema", databaseData.dbUser);

            // MariaDB is tested first. An URL matching none of the three markers leaves dbType
            // null.
            if (databaseData.dbUrl.contains(":mariadb:")) {
                databaseData.dbType = DatabaseType.MARIADB;
            } else
            if (databaseData.dbUrl.contains(":mysql:")) {
                databaseData.dbType = DatabaseType.MYSQL;
            } else
            if (databaseData.dbUrl.contains(":postgresql:")) {
                databaseData.dbType = DatabaseType.POSTGRE;
            }
        }
        return databaseData;
    }

    /**
     * Структура для хранения данных о подключении к базе данных
     */
    public class DatabaseData {
        private DatabaseType dbType;
        private String dbDriver;
        private String dbUrl;
        private String dbUser;
        private String dbPswd;
        private String dbSchema;
    }

    /**
     * Перечисление используемых типов базы данных
     */
    public enum DatabaseType {
        MYSQL,
        MARIADB,
        POSTGRE
    }
}
