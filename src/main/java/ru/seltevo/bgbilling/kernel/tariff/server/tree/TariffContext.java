/*
 * Holds per-calculation state for running tariff trees: decimal precision, the start date, the
 * realtime flag, the module id and a per-contract cache of tariff option lists. Every constructor
 * passes its values on to the four-argument one, which asks for range manager setup only when
 * moduleId is positive. TariffModuleTree calls createTreeContext once for each pair of tree and
 * context. Tree nodes can read contract options through getContractTariffOptionList, whose cache
 * lasts as long as this object.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.MathContext;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.server.range.RangeManager;
import ru.seltevo.common.sql.ConnectionSet;

public class TariffContext extends BGLogger {

    /**
     * Precision for decimal arithmetic; it is DECIMAL128 unless a constructor is given another.
     */
    public final MathContext mc;
    public final boolean realtime;

    public RangeManager rangedTrafficManager;
    protected final int moduleId;
    protected final Date fromTime;
    /**
     * Keyed by contract id, filled on first request and never evicted, so each list stays as
     * loaded for fromTime for the life of this context.
     */
    private final ConcurrentMap<Integer, ContractTariffOptionList> contractOptions = new ConcurrentHashMap<>();

    private boolean tariffOptionEnable = true;

    /**
     * Goes up by one on each cache hit and down by one on each database load, so it holds hits
     * minus loads.
     */
    private final AtomicInteger cacheCounter = new AtomicInteger();

    private static final List<ContractTariffOptionList.OptionItem> EMPTY_OPTION_LIST = Collections.emptyList();

    public TariffContext(Date fromTime) throws BGException {
        this(MathContext.DECIMAL128, fromTime, false, 0);
    }

    public TariffContext(Date fromTime, int moduleId) throws BGException {
        this(MathContext.DECIMAL128, fromTime, false, moduleId);
    }

    public TariffContext(MathContext mc, Date fromTime) throws BGException {
        this(mc, fromTime, false, 0);
    }

    public TariffContext(MathContext mc, Date fromTime, boolean realtime, int moduleId) throws BGException {
        this.mc = mc;
        this.fromTime = fromTime;
        this.realtime = realtime;
        this.moduleId = moduleId;

        if (moduleId > 0) {
            initTrafficRangeManager(moduleId, realtime);
        }
    }

    /**
     * Empty here, so rangedTrafficManager stays null unless a subclass overrides this; the
     * constructor calls it only when moduleId > 0.
     */
    protected void initTrafficRangeManager(int moduleId, boolean realtime) throws BGException {
        return;
    }

    public TreeContext createTreeContext(TariffModuleTree tariffModuleTree) {
        return new TreeContext(tariffModuleTree);
    }

    public void setTariffOptionEnable(boolean tariffOptionEnable) {
        this.tariffOptionEnable = tariffOptionEnable;
    }

    /**
     * Returns the cached list if there is one; otherwise it loads the list as of fromTime, or
     * stores an empty list when options are disabled. On any load error it logs and returns null
     * without caching, so the next call tries again.
     */
    public ContractTariffOptionList getContractTariffOptionList(ConnectionSet connectionSet, int contractId) {
        ContractTariffOptionList result = contractOptions.get(contractId);
        if (result == null) {
            if (tariffOptionEnable) {
                try {
                    contractOptions.put(contractId, result = ContractTariffOptionDao.getContractRealtimeTariffOptionList(connectionSet.getConnection(), contractId, fromTime));
                    cacheCounter.decrementAndGet();
                } catch (SQLException e) {
                    getLogger().error("TariffContext: sql error getContractTariffOptionList", e);
                } catch (Exception e) {
                    getLogger().error("TariffContext: error getContractTariffOptionList", e);
                }
            } else {
                contractOptions.put(contractId, result = new ContractTariffOptionList(EMPTY_OPTION_LIST));
            }
        } else {
            cacheCounter.incrementAndGet();
        }
        return result;
    }

    public int getModuleId() {
        return moduleId;
    }

    public Date getFromTime() {
        return fromTime;
    }
}
