/*
 * Shared base for DHCP packet processors. It reads the module's dhcp.sendFix setting at
 * construction and leaves request handling to subclasses through processRequest. writeLog stores,
 * for a worker whose connection changed, a connection log entry that points at where the request
 * and response were saved in the data log.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.net.SocketAddress;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.kernel.log.server.bean.ConnectionLogEntryDao;
import ru.seltevo.bgbilling.kernel.network.processor.Processor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class DhcpProcessor<D extends Idable> extends Processor {

    protected final String module;
    /**
     * Hides the moduleId inherited from Processor: code in this class, such as writeLog, uses the
     * value passed to this constructor, not the one Processor reads from the setup.
     */
    protected final int moduleId;

    /**
     * Value of the dhcp.sendFix parameter (module setup, falling back to the global setup), default 2.
     */
    public final int sendFix;

    public DhcpProcessor(final Setup setup, final String module, final int moduleId) {
        super(setup);
        this.module = module;
        this.moduleId = moduleId;
        ParameterMap ms = setup.getModuleSetup(moduleId);
        // When the module has no setup of its own, the global setup is searched instead.
        if (ms == null) {
            ms = setup;
        }
        sendFix = ms.getInt("dhcp.sendFix", 2);
    }

    public abstract void processRequest(DhcpListenerWorker<D> req, SocketAddress clientAddress, DhcpPacket request) throws Exception;

    public void writeLog(final DhcpListenerWorker<D> req, final int[] requestPositions, final int[] responsePositions, final long now) throws BGException {
        // Nothing is written unless the worker marked its connection as modified and holds a
        // non-zero connection id.
        if (!req.isConnectionModified() || req.connectionId == 0L) {
            return;
        }

        // A new ConnectionSet is opened on each call. The inner try closes the DAO first, and the
        // finally block then closes the connection set even if building or updating the entry
        // fails.
        final ConnectionSet connectionSet = ConnectionSet.newInstance(Setup.getSetup(), true);
        try {
            try (ConnectionLogEntryDao dataLogEntryDao = new ConnectionLogEntryDao(connectionSet, moduleId)) {
                final ConnectionLogEntry entry = new ConnectionLogEntry();
                entry.setApplicationId(SetupParam.getApplicationId(setup));
                entry.setDeviceId(req.device.getId());
                entry.setDevicePort(req.interfaceId);
                entry.setTime(new Date(now));
                // The DHCP transaction id is stored in hex; for example, xid 255 becomes "ff".
                entry.setAcctSessId(Integer.toHexString(req.request.xid));
                entry.setConnectionId(req.connectionId);
                entry.setLogType(5);
                // Each positions array is read as [data log id, chunk id, position within the
                // chunk]; arrays shorter than three elements fail here.
                entry.setRequestDataLogId(requestPositions[0]);
                entry.setRequestChunkId(requestPositions[1]);
                entry.setRequestPosition(requestPositions[2]);

                entry.setResponseDataLogId(responsePositions[0]);
                entry.setResponseChunkId(responsePositions[1]);
                entry.setResponsePosition(responsePositions[2]);

                dataLogEntryDao.update(entry);
            }
        } finally {
            connectionSet.close();
        }
    }
}
