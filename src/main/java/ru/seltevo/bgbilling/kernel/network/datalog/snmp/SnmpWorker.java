/*
 * Collects interface traffic counters from SNMP agents and writes them as fixed-size binary
 * records into hourly data logs. processSource resolves the connection settings and picks one of
 * two modes: a walk over all interfaces with GetNext, or a Get for each interface in a given list.
 * It then starts either an asynchronous chain, where each response handler sends the next request,
 * or a synchronous loop that fetches one response at a time. Every response passes through
 * RequestObserver, which checks it, packs uptime, interface and in/out octets into a record,
 * updates the per-source snapshot and writes to the writer for the current hour. In this class the
 * shared maps are only touched while holding the dataLogger lock.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.snmp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogWriter;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.worker.WorkerTask;

import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.AsnUnsInteger64;
import uk.co.westhawk.snmp.stack.GetNextPdu;
import uk.co.westhawk.snmp.stack.GetPdu;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Subclasses supply runImpl0, which drives collection, and may override getQuery and processFlow;
 * runImpl wraps runImpl0 in a logging context.
 */
public abstract class SnmpWorker
    extends WorkerTask<ServerContext>
    implements Runnable
{

    protected final Setup setup;
    protected final int moduleId;
    private final IPHourlyDataLogger dataLogger;
    /**
     * Writers cached per hourly entry; because the keys are weak, an entry that nothing else
     * references can be dropped together with its writer.
     */
    protected final WeakHashMap<IPHourlyDataLogEntry, IPDataLogWriter> writerMap = new WeakHashMap<>();
    /**
     * Last snapshot of interface records per source, keyed by source id, created on the first
     * response from that source.
     */
    protected final Map<Integer, SnmpFlowArray> flowArray = new HashMap<Integer, SnmpFlowArray>();
    /**
     * Per source, the time after which the next hourly snapshot write is due; a missing entry
     * means the source has not answered since start, so its snapshot must first be reloaded from
     * logs.
     */
    private Map<Integer, Long> nextHourMap = new HashMap<Integer, Long>();
    /**
     * Positions of the four values both in the query list and in every response varbind array, so
     * a getQuery override must keep this order.
     */
    public static final int POS_UPTIME_OID = 0;
    public static final int POS_IFINDEX_OID = 1;
    public static final int POS_IN_OCTETS_OID = 2;
    public static final int POS_OUT_OCTETS_OID = 3;

    /**
     * Returns the start of the following hour in the default time zone: 10:37:12.500 gives
     * 11:00:00.000, and exactly 10:00:00.000 also gives 11:00:00.000.
     */
    private static final long getNextHour(long time) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.HOUR_OF_DAY, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Full instance OID sent as the first varbind in list mode, where a plain Get needs an
     * instance rather than a column base.
     */
    private static final long[] UPTIME_OID = {1, 3, 6, 1, 2, 1, 1, 3, 0};
    /**
     * Each entry is {base OID, suffix}; a null suffix means the interface number alone completes
     * the instance OID.
     */
    private static final List<long[][]> defaultQuery = new ArrayList<long[][]>();
    static {
        defaultQuery.add(POS_UPTIME_OID, new long[][] {{1, 3, 6, 1, 2, 1, 1, 3}, null}); // uptime
        defaultQuery.add(POS_IFINDEX_OID, new long[][] {{1, 3, 6, 1, 2, 1, 2, 2, 1, 1}, null}); // ifIndex

        defaultQuery.add(POS_IN_OCTETS_OID, new long[][] {{1, 3, 6, 1, 2, 1, 2, 2, 1, 10}, null}); // ifInOctets
        defaultQuery.add(POS_OUT_OCTETS_OID, new long[][] {{1, 3, 6, 1, 2, 1, 2, 2, 1, 16}, null}); // ifOutOctets
    }

    protected final String sourceKey;
    protected final boolean async;

    /**
     * Defaults to the log.dir key and asynchronous collection.
     */
    public SnmpWorker(Setup setup, int moduleId, IPHourlyDataLogger dataLogger) {
        this(setup, moduleId, dataLogger, "log.dir", true);
    }

    /**
     *
     * @param setup
     * @param moduleId
     * @param dataLogger
     * @param sourceKey ключ проперти из sourceConfig модуля, содержащий путь к каталогу, куда писатся логи собранные с источника
     * @param async true - асинхронный сбор: следующий запрос отправляется из обработчика ответа, false - синхронный сбор
     */
    public SnmpWorker(Setup setup, int moduleId, IPHourlyDataLogger dataLogger, String sourceKey, boolean async) {
        this.setup = setup;
        this.moduleId = moduleId;
        this.dataLogger = dataLogger;
        this.async = async;
        this.sourceKey = sourceKey;
    }

    /**
     * The default ignores the source; an override that returns a non-null suffix in the in or out
     * octets entry makes processSource use list mode.
     */
    protected List<long[][]> getQuery(Id source){
        return defaultQuery;
    }

    @Override
    protected final void runImpl()
    {
        // The pop sits in finally so an exception from runImpl0 does not leave the context pushed.
        BGNestedContext.push("flowListener");
        try {
            runImpl0();
        } finally {
            BGNestedContext.pop();
        }
    }

    /**
     * параметры сбора
     * @param source источник
     * @param host хост источника
     * @param port порт
     * @param secret название snmp-коммьюнити
     * @param config возможные настройки источникка
     * @param ifaceList список интерфейсов источника
     */
    protected void processSource(Id source, String host, int port, String secret, ParameterMap config, List<Long> ifaceList)
    {
        // Declared outside the try so both catch blocks can destroy it.
        SnmpContext context = null;
        try {

            // Values in config override the passed host, port and community; a port of zero or
            // less after that falls back to 161, e.g. port 0 with no snmp.port gives 161.
            port = config.getInt("snmp.port", port);
            if(port <= 0){
                port = 161;
            }

            // Only "2" and "2c" select a v2c context; any other string, including the default "1",
            // gives a v1 context.
            String version = config.get("snmp.version", "1");

            host = config.get("snmp.host", host);

            secret = config.get("snmp.secret", secret);

            //версия протокола
            if(version.equals("2") || version.equals("2c")){
                context = new SnmpContextv2c(host, port, "UDP");
            } else {
                context = new SnmpContext(host, port, "UDP");
            }
            // A blank secret falls back to the public community.
            context.setCommunity(Utils.notBlankString(secret)? secret:"public");

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Sending requests for " + source.getId() + " [" + source.toString() + "] port " + port + " version " + version);
            }

            //запросы по oid
            List<long[][]> query = getQuery(source);

            //записывать информацию по всем интерфейсам источника
            boolean collectAll = config.getInt("snmp.source.collectAll", 1) > 0;
            //использовать данные о id интерфейса из ифИндекса, если false - то номер интерфейса из списка источника
            boolean useIfIndex = config.getInt("snmp.source.useIfIndex", 1) > 0;

            // In walk mode sourceIfaceList stays null, and RequestObserver relies on that null to
            // tell the modes apart; prevIface -1 makes the first request use bare column OIDs.
            List<Long> sourceIfaceList = null;
            Queue<Long> sourceIfaces = null;
            Long prevIface = -1L;
            // List mode is used when collectAll is off, when either octets entry carries a suffix,
            // or when useIfIndex is off, so useIfIndex false always comes with a list.
            if (!collectAll || query.get(POS_IN_OCTETS_OID)[1] != null || query.get(POS_OUT_OCTETS_OID)[1] != null || !useIfIndex) {
                getLogger().debug("Collecting only exist in DB ifaces");
                sourceIfaceList = ifaceList;
                // A missing or empty list leaves nothing to fetch, so the context is released
                // before returning.
                if(sourceIfaceList == null || sourceIfaceList.size() <= 0){
                    context.destroy();
                    return;
                }
                // The queue is consumed one interface per response, and the first element is taken
                // here for the first request: with list [3, 7], 3 is sent first, then 7, then
                // collection stops.
                sourceIfaces = new ConcurrentLinkedQueue<>(sourceIfaceList);
                prevIface = sourceIfaces.poll();
            }

            // Column base OIDs that RequestObserver compares against each returned OID to find
            // where a walk ends.
            varbind [] parent = new varbind[query.size()];
            for (int i = 0, size = query.size(); i < size; i++) {
                parent[i] = new varbind(new AsnObjectId(query.get(i)[0]));
            }

            // In async mode this returns as soon as the first request is sent; each later request
            // is sent from the response handler.
            if (async) {
                examineNext(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, prevIface);
            } else {
                examineSync(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, prevIface);
            }
        } catch (IOException e) {
            // A failure while sending, or during the sync loop, destroys the context if it is
            // still open, which ends any chain on it.
            if(context != null) {
                if (!context.isDestroyed()) {
                    context.destroy();
                }
            }
            getLogger().error(e.getMessage(), e);
        //ошибка принятия данных от источника (невалидная конфигурация источника)
        } catch (PduException e) {
            if(context != null) {
                if (!context.isDestroyed()) {
                    context.destroy();
                }
            }
            getLogger().error(e.getMessage(), e);

            // Besides logging, raises an alarm under this key, since this error is treated as a
            // sign of wrong source configuration.
            String key = "snmp.source.error";
            String text = "Произошла ошибка при сборе логов с SNMP источника \"" + source.toString() + "\". Возможно, источник неверно сконфигурирован." +
                          " Проверьте значение переменной snmp.port" +"\n" +
                          "\n" +
                          "Текст ошибки: "+e.getMessage();
            AlarmSender.sendAlarm(key,
                    300000L,
                    "Ошибка сбора логов с SNMP-источника",
                    text,
                    e
            );
        }
    }

    /**
     * основная работа таски
     */
    protected abstract void runImpl0();

    /**
     * все поля записи
     * @param source
     * @param iface
     * @param record
     * @param time время записи
     * @param hour
     */
    protected void processFlow(Id source, long iface, SnmpFlowArray record, long time, Long hour) {
    }

    /*
     * Обработчик ответа снмп-запроса
     */
    private class RequestObserver
            implements Observer
    {
        /**
         * One observer serves one request and carries the whole collection state, so the handler
         * can build and send the next request by itself.
         */
        private final Id source;
        private final SnmpContext context;
        private final varbind[] parent;
        private final List<Long> sourceIfaceList;
        private final Queue<Long> sourceIfaces;
        private final boolean useIfIndex;
        /**
         * The interface the request was built for (-1 for the first walk request); it is written
         * as the record's interface when useIfIndex is off.
         */
        private final Long iface;

        public RequestObserver(Id source, final SnmpContext context, final varbind [] parent,
                final List<Long> sourceIfaceList,
                final Queue<Long> sourceIfaces, final Long iface, final boolean useIfIndex) {
            this.source = source;
            this.context = context;
            this.parent = parent;
            this.sourceIfaceList = sourceIfaceList;
            this.sourceIfaces = sourceIfaces;
            this.iface = iface;
            this.useIfIndex = useIfIndex;
        }

        @Override
        public void update(Observable obs, Object arg)
        {
            // Any nonzero error status destroys the context and ends the chain; only status 0 goes
            // on to parsing.
            Pdu pdu = (Pdu) obs;

            int errorStatus = pdu.getErrorStatus();
            if (errorStatus == 0) {
                try {
                    varbind[] vars = pdu.getResponseVarbinds();
                    // The returned interface is ignored here because in async mode the next
                    // request is already sent from inside.
                    update(vars, errorStatus, pdu);
                } catch (PduException e) {
                    // Any failure while handling the response destroys the context, so no further
                    // request follows.
                    context.destroy();
                    getLogger().error("update(): PduException " + e.getMessage(), e);
                } catch (Exception e) {
                    context.destroy();
                    getLogger().error("update(): Exception " + e.getMessage(), e);
                }
            } else {
                context.destroy();
                if( errorStatus == 5) {
                    getLogger().error("The value of an object cannot be retrieved for reasons not covered by any of other errors. Community error or snmp agent not available?\n"+pdu.toString());
                } else if (errorStatus == 2) {
                    getLogger().error("The object is not available or the object's name does not exactly match.\n"+pdu.toString());
                } else {
                    getLogger().error("Snmp status: ---- " + errorStatus);
                }
            }
        }

        /**
         * Synchronous counterpart with the same checks; it returns the next interface for the
         * examineSync loop, or null on error or at the end.
         */
        public Long update(BlockPdu pdu, varbind [] vars) {
            int errorStatus = pdu.getErrorStatus();
            if (errorStatus == 0) {
                try {
                    return update(vars, errorStatus, pdu);
                } catch (PduException e) {
                    context.destroy();
                    getLogger().error("update(): PduException " + e.getMessage(), e);
                } catch (Exception e) {
                    context.destroy();
                    getLogger().error("update(): Exception " + e.getMessage(), e);
                }
            } else {
                context.destroy();
                if( errorStatus == 5) {
                    getLogger().error("The value of an object cannot be retrieved for reasons not covered by any of other errors. Community error or snmp agent not available?\n"+pdu.toString());
                } else if (errorStatus == 2) {
                    getLogger().error("The object is not available or the object's name does not exactly match.\n"+pdu.toString());
                } else {
                    getLogger().error("Snmp status: ---- " + errorStatus);
                }
            }
            return null;
        }

        /**
         * Parses one response and returns the next interface in sync mode; it returns null when
         * collection ends, and also in async mode after sending the next request.
         */
        private Long update(varbind [] vars, int errorStatus, Object pdu) throws IOException, PduException {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Recieve answer from " + source.getId() + " ["+source.toString()+"]");
            }

            final long now = System.currentTimeMillis();

            // Fewer than four varbinds means the positions read below are not all present.
            if(vars.length < 4){//если не полученны все распарсиваемые значения с устройства
                getLogger().info("Break query by vars length.");
                context.destroy();
                return null;
            }

            for (int i = 0, size = vars.length; i < size; i++) {
                AsnObjectId id = vars[i].getOid();
                AsnObject value = vars[i].getValue();

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("var[" + i + "]: " + id.toString() + "=" + value);
                }

                // A GetNext walk eventually steps past its column; the first varbind whose OID
                // falls outside its base ends the collection.
                if (!id.startsWith(parent[i].getOid())) {
                    getLogger().debug("Break query by prefix change.");
                    context.destroy();
                    return null;
                }
            }

            final varbind uptime = vars[POS_UPTIME_OID];
            final varbind ifindex = vars[POS_IFINDEX_OID];

            // getValue reduces values to 32 bits, and the ifIndex is widened back as unsigned: an
            // int of -1 gives iface 4294967295.
            final int uptimeValue = getValue(uptime.getValue());
            final int ifindexValue = getValue(ifindex.getValue());

            final long iface = ifindexValue & 0xffffffffL;

            final varbind input = vars[POS_IN_OCTETS_OID];
            final varbind output = vars[POS_OUT_OCTETS_OID];

            int inputValue = getValue(input.getValue());
            int outputValue = getValue(output.getValue());

            // In walk mode GetNext can return a counter from a later row than the ifIndex; when
            // the last element of the counter OID differs from iface, the value is replaced with
            // 1.
            if(sourceIfaceList == null && input.getOid().getElementAt(input.getOid().getSize()-1) != iface) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Replace IN_OCTETS to 1");
                }
                inputValue = 1;
            }
            if(sourceIfaceList == null && output.getOid().getElementAt(output.getOid().getSize()-1) != iface) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Replace OUT_OCTETS to 1");
                }
                outputValue = 1;
            }

            // 17 ints (68 bytes) are written: uptime, interface, then zeroed slots with input in
            // slot 7 and output in slot 12; the size check further down passes only when
            // SnmpFlowRecord.SIZE matches this layout.
            ByteBuffer data = ByteBuffer.allocate(SnmpFlowRecord.SIZE); //4handle+4interface+60buffer
            data.putInt(uptimeValue); //handle
            // useIfIndex off implies list mode, so the listed interface number from the request is
            // written instead of the agent's ifIndex.
            if(useIfIndex) {
                data.putInt(ifindexValue);//interface
            } else {
                data.putInt((int) (this.iface & 0xffffffffL));
            }
            data.putInt(0);//buffer 1 0-3
            data.putInt(0);//buffer 2
            data.putInt(0);//buffer 3
            data.putInt(0);//buffer 4
            data.putInt(0);//buffer 5
            data.putInt(0);//buffer 6
            data.putInt(inputValue);//buffer 7 in
            data.putInt(0);//buffer 8
            data.putInt(0);//buffer 9
            data.putInt(0);//buffer 10
            data.putInt(0);//buffer 11
            data.putInt(outputValue);//buffer 12 out
            data.putInt(0);//buffer 13
            data.putInt(0);//buffer 14
            data.putInt(0);//buffer 15

            // Truncates to the epoch hour boundary, e.g. 3,725,000 ms gives 3,600,000 ms.
            final long hour = now / (60 * 60 * 1000) * (60 * 60 * 1000);
            // The lock on dataLogger guards flowArray, nextHourMap and writerMap, which are shared
            // by responses from all sources.
            synchronized (dataLogger) {
                ConcurrentHashMap<Integer, IPHourlyDataLogEntry> hourEntryMap =
                    dataLogger.getForHourPart(hour);
                try {
                    // flip makes the written bytes readable from position 0 before parsePacket and
                    // writeRecord use the buffer.
                    data.flip();

                    SnmpFlowArray flowArray = SnmpWorker.this.flowArray.get(source.getId());
                    if(flowArray == null) {
                        flowArray = new SnmpFlowArray(null, new HashMap<Integer, SnmpFlowRecord>());
                        SnmpWorker.this.flowArray.put(source.getId(), flowArray);
                    }

                    Long nextHour = nextHourMap.get(source.getId());

                    //в первый раз восстанавливаем последний снимок из логов
                    if(nextHour == null) {
                        // The first response from a source since start reloads its last snapshot
                        // from earlier logs before this response is applied.
                        Calendar hourCalendar = new GregorianCalendar();
                        hourCalendar.setTimeInMillis(hour);

                        reload(source, flowArray.getLastSnmp(), hourCalendar);
                    }

                    flowArray.parsePacket(data, now);
                    final IPDataLogWriter writer = dataLogger.getWriter(hourEntryMap, writerMap, hour, source);

                    //записываем значения интерфейсов из снимка каждый час
                    if(nextHour == null || now > nextHour) {
                        // When a write is due (first response, or now past nextHour), each stored
                        // record is rewritten to the current hour's log with its own timestamp and
                        // its buffer is cleared; in list mode only listed interfaces are written.
                        // A response at 10:20 sets nextHour to 11:00, so one at 11:00:05 writes
                        // the snapshot again.
                        if(sourceIfaceList == null) {
                            for (final SnmpFlowRecord flow : flowArray.getLastSnmp().values()) {
                                writer.writeRecord(flow.getData(), flow.milliseconds);
                                flow.getData().clear();
                            }
                        } else {
                            final Map<Integer, SnmpFlowRecord> lastSnmp = flowArray.getLastSnmp();
                            for (final Long ifaceNumber : sourceIfaceList) {
                                // Listed numbers are folded into the Integer keys the snapshot
                                // uses, so 4294967295 becomes -1.
                                Integer ifaceNumberInt = (int) (ifaceNumber & 0xffffffffL);
                                SnmpFlowRecord flow = lastSnmp.get(ifaceNumberInt);
                                if (flow != null) {
                                    writer.writeRecord(flow.getData(), flow.milliseconds);
                                    flow.getData().clear();
                                }
                            }
                        }
                        nextHourMap.put(source.getId(), nextHour = getNextHour(now));
                    }

                    // The new record is written only when exactly one full record remains in the
                    // buffer; processFlow is the subclass hook called after it.
                    if(data.remaining() == SnmpFlowRecord.SIZE) {
                        writer.writeRecord(data, now);
                        processFlow(source, iface, flowArray, now, hour);
                    } else {
                        getLogger().error("Data size = " + data.remaining() +" != record size");
                    }

                } catch (IOException e) {
                    getLogger().error(e.getMessage(), e);
                }
            }

            // Picks the next request target: the next listed interface, or in walk mode the
            // current ifIndex so GetNext continues past this row; an empty queue ends list mode.
            Long sourceIface;
            if(sourceIfaces != null) {
                sourceIface = sourceIfaces.poll();
                if (sourceIface == null) {
                    getLogger().debug("Break query by last iface.");
                    context.destroy();
                    return null;
                }
            } else {
                sourceIface = iface;
            }

            if(async) {
                examineNext(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, sourceIface);
                return null;
            } else {
                return sourceIface;
            }
        }
    }

    /**
     * прочитать существующие логи и восстановить последние значения интерфейсов
     * @param source
     * @param lastSnmp
     * @param hour час, с которого начинается поиск логов
     */
    private void reload(Id source, Map<Integer, SnmpFlowRecord> lastSnmp, Calendar hour) {
        getLogger().info("Reloading last snmp messages for source " + source.getId() + " ["+source.toString()+"]" + " from " + TimeUtils.format(hour, "dd.MM.yyyy HH:00:00"));
        // Walks back one hour at a time for at most 24 hours and stops at the first hour whose log
        // yields any reader; each reader is drained to the end, with lastSnmp handed to it through
        // the parameter map. The passed calendar is moved back in place, so the closing log line
        // shows the hour where the search stopped.
        for (int i = 24; i > 0; i--) {

            IPHourlyDataLog dataLog = new IPHourlyDataLog(setup, sourceKey, source.getId(), hour);
            boolean result = false;
            try {
                Map<String, Object> params = new HashMap<>();
                params.put(" ru.seltevo.bgbilling.server.util.ip.datalog.snmp.SnmpDataLogReader.LAST_SNMP", lastSnmp);

                FlowReader reader;
                while ((reader = dataLog.nextReader(params, false)) != null) {
                    result = true;
                    while (reader.readChunk() != null) {
                    }
                }
            } catch (Exception e) {
                getLogger().error(e.getMessage(), e);
            }

            if (result) {
                break;
            }

            hour.add(Calendar.HOUR_OF_DAY, -1);
        }
        getLogger().info("End reloading last snmp messages for source " + source.getId() + " ["+source.toString()+"]" + " from " + TimeUtils.format(hour, "dd.MM.yyyy HH:00:00"));
    }

    /**
     * Only exact classes match, so a subclass of these types falls through to 0. Unsigned values
     * keep their low 32 bits: 4294967295 becomes -1 and 4294967296 becomes 0.
     */
    public int getValue(final AsnObject value) {
        Class<?> clazz = value.getClass();
        int intValue;
        
        if(clazz == AsnInteger.class) {
            intValue = ((AsnInteger) value).getValue();
        } else if(clazz == AsnUnsInteger.class) {
            long val = ((AsnUnsInteger) value).getValue();
            intValue = (int) (val & 0xffffffffL);
        } else if(clazz == AsnUnsInteger64.class) {
            long val = ((AsnUnsInteger64) value).getValue();
            intValue = (int) (val & 0xffffffffL);
        } else {
            intValue = 0;
            getLogger().error("Unknown value type: " + clazz.getName());
        }

        return intValue;
    }

    /**
     * Appends the interface as the last element, e.g. base {1,3,6,1,2,1,2,2,1,10} with iface 7
     * gives {1,3,6,1,2,1,2,2,1,10,7}.
     */
    private AsnObjectId getAsnObjectId(long[] oid, long iface) {
        long[] o = Arrays.copyOf(oid, oid.length+1);
        o[o.length-1] = iface;
        return new AsnObjectId(o);
    }

    /**
     * Places the suffix after the interface: base {...,10}, iface 7 and suffix {5} give
     * {...,10,7,5}; a null or empty suffix behaves like the two-argument form.
     */
    private AsnObjectId getAsnObjectId(long[] oid, long iface, long [] suffix) {
        if(suffix == null || suffix.length == 0) {
            return getAsnObjectId(oid, iface);
        } else {
            long[] o = Arrays.copyOf(oid, oid.length + 1 + suffix.length);
            o[oid.length] = iface;
            System.arraycopy(suffix, 0, o, oid.length + 1, suffix.length);
            return new AsnObjectId(o);
        }
    }

    /**
     * Builds and sends one request: in walk mode a GetNext starting from the first query entry's
     * base, in list mode a Get starting with UPTIME_OID. The other entries get the bare base when
     * prevIface is -1, otherwise base plus interface plus suffix. The attached RequestObserver
     * handles the reply and calls this method again for the next interface.
     */
    private void examineNext(final Id source, final boolean useIfIndex, final SnmpContext context, final varbind[] parent, final List<Long> sourceIfaceList, final Queue<Long> sourceIfaces, final Long prevIface)
            throws IOException, PduException {
        List<long[][]> queryLong = getQuery(source);
        varbind[] query = new varbind[queryLong.size()];
        if(sourceIfaces == null) {
            //если проходим по всем интерфейсам
            query[0] = new varbind(new AsnObjectId(queryLong.get(0)[0]));
        } else {
            //если собираем данные по заданным интерфейсам - получаем uptime
            query[0] = new varbind(new AsnObjectId(UPTIME_OID));
        }
        for (int i = 1, size = queryLong.size(); i < size; i++) {
            long[][] q = queryLong.get(i);
            // prevIface is unboxed for this comparison; -1 marks the first walk request.
            if(prevIface == -1) {
                query[i] = new varbind(new AsnObjectId(q[0]));
            } else {
                query[i] = new varbind(getAsnObjectId(q[0], prevIface, q[1]));
            }
        }

        if(sourceIfaces == null) {
            GetNextPdu getPdu = new GetNextPdu(context);
            for (int i = 0, oidCount = query.length; i < oidCount; i++) {
                getPdu.addOid(query[i]);
            }
            //обработка ответа
            getPdu.addObserver(new RequestObserver(source, context, parent, sourceIfaceList, sourceIfaces, prevIface, useIfIndex));
            getPdu.send();
        } else {
            GetPdu getPdu = new GetPdu(context);
            for (int i = 0, oidCount = query.length; i < oidCount; i++) {
                getPdu.addOid(query[i]);
            }
            //обработка ответа
            getPdu.addObserver(new RequestObserver(source, context, parent, sourceIfaceList, sourceIfaces, prevIface, useIfIndex));
            getPdu.send();
        }
    }

    /**
     * Keeps sending requests until examineNextSync0 returns null; each call returns the interface
     * for the next request.
     */
    private void examineSync(final Id source, final boolean useIfIndex, final SnmpContext context, final varbind[] parent, final List<Long> sourceIfaceList, final Queue<Long> sourceIfaces, Long iface)
            throws IOException, PduException {
        for (Long nextIface = iface; nextIface != null; nextIface = examineNextSync0(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, nextIface)) {
        }
    }

    /**
     * Builds the same OIDs as examineNext, but sends them through a BlockPdu and hands the
     * response varbinds straight to a new RequestObserver, whose return value drives the
     * examineSync loop.
     */
    private Long examineNextSync0(final Id source, final boolean useIfIndex, final SnmpContext context, final varbind[] parent, final List<Long> sourceIfaceList, final Queue<Long> sourceIfaces, final Long prevIface)
            throws IOException, PduException {
        List<long[][]> queryLong = getQuery(source);
        varbind[] query = new varbind[queryLong.size()];
        if(sourceIfaces == null) {
            //если проходим по всем интерфейсам
            query[0] = new varbind(new AsnObjectId(queryLong.get(0)[0]));
        } else {
            //если собираем данные по заданным интерфейсам - получаем uptime
            query[0] = new varbind(new AsnObjectId(UPTIME_OID));
        }
        for (int i = 1, size = queryLong.size(); i < size; i++) {
            long[][] q = queryLong.get(i);
            if(prevIface == -1) {
                query[i] = new varbind(new AsnObjectId(q[0]));
            } else {
                query[i] = new varbind(getAsnObjectId(q[0], prevIface, q[1]));
            }
        }

        BlockPdu getPdu = new BlockPdu(context);
        // 2 - getNext, 0 - get
        getPdu.setPduType(sourceIfaces == null ? 2 : 0);
        for (int i = 0, oidCount = query.length; i < oidCount; i++) {
            getPdu.addOid(query[i]);
        }

        //обработка ответа
        varbind [] responseVarbinds = getPdu.getResponseVariableBindings();
        return new RequestObserver(source, context, parent, sourceIfaceList, sourceIfaces, prevIface, useIfIndex).update(getPdu, responseVarbinds);
    }
}
