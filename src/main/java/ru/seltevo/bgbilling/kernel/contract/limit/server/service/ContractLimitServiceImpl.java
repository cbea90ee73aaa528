/*
 * A web service for contract credit limits. It reads the limit log, scheduled limit-change tasks,
 * limit movements and limit parameters, and it changes a limit in three ways: as a new absolute
 * value, as a temporary delta with a scheduled task, or as a user-requested lowering.
 * updateContractLimitPeriod, contractLimitMove and updateContractLimit first send a
 * ChangeContractLimitEvent through the EventProcessor. A non-blank message aborts the call with
 * BGMessageException, and a processed event skips the change. After a change they publish system
 * and general limit-changed events after commit. Managers are built per call over getConnection(),
 * while the ContractDao is cached in a field.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.service;

import seltevo.billing.server.contract.bean.LimitChangeTask;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitMovementDao;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitMovement;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.ContractLimitLogManager;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ChangeContractLimitEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractLimitUserLow;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService")
public class ContractLimitServiceImpl
    extends AbstractService
    implements ContractLimitService
{
    /**
     * Lazily created ContractDao shared by the methods that call getContractDao(). It is bound to
     * the connection and userId current at its first use.
     */
    ContractDao contractDao = null;

    /**
     * Creates the DAO on the first call and returns the same instance afterwards.
     */
    private ContractDao getContractDao() {
        final ContractDao dao;
        if (contractDao == null) {
            contractDao = dao = new ContractDao(getConnection(), userId);
        } else {
            dao = contractDao;
        }
        return dao;
    }

    @Override
    public SearchResult<ContractLimitLog> searchContractLimitLogList(int contractId, Period period, String[] sort, Page page) throws Exception {
        // The result carries period, page and sort, and the log manager fills it in place rather
        // than returning a new object.
        SearchResult<ContractLimitLog> searchResult = new SearchResult<ContractLimitLog>(period, page, sort);
        ContractLimitLogManager logManager = new ContractLimitLogManager(getConnection());
        logManager.searchContractLimitLog(searchResult, contractId);
        return searchResult;
    }

    @Override
    public SearchResult<ContractLimitAvto> searchContractLimitAvtoList(int contractId, String status, String[] sort, Page page) throws Exception {
        // Unlike the log search, this result gets no period, so tasks are filtered only by
        // contract and status.
        SearchResult<ContractLimitAvto> searchResult = new SearchResult<ContractLimitAvto>(page, sort);
        LimitManager logManager = new LimitManager(getConnection());
        logManager.searchContractLimitAvto(searchResult, contractId, status);
        return searchResult;
    }

    /**
     * contractIds is a comma-separated list with spaces around ids allowed. A positive period adds
     * limit as a temporary delta per contract, so a current limit of 100 with limit 50 becomes
     * 150. A period of 0 sets 50 as the absolute limit. A negative period does nothing. A
     * non-numeric id throws NumberFormatException, and ids earlier in the list have already been
     * processed by then.
     */
    @Override
    public void updateContractLimitPeriodGroupOperation(String contractIds, BigDecimal limit, int period) throws Exception {
        if (period > 0) {
            for(String contractId : contractIds.split(",")) {
                this.updateContractLimitPeriod(Integer.parseInt(contractId.trim()), limit, period, "");
            }
        } else if (period == 0){
            for(String contractId : contractIds.split(",")) {
                this.updateContractLimit(Integer.parseInt(contractId.trim()), limit, "");
            }
        }
    }
    
    @Override
    public void updateContractLimitPeriod(int contractId, BigDecimal limit, int period, String comment) throws Exception {
        // Rejects ids below 1 and negative periods. A valid id with no contract falls through
        // silently.
        if (contractId >= 1 && period >= 0) {
            Contract contract = getContractDao().get(contractId);
            LimitManager limitManager = new LimitManager(getConnection());
            
            if (contract != null) {
                ChangeContractLimitEvent event = new ChangeContractLimitEvent(contract.getId(), userId);
                // The returned event, not the one sent, carries the listeners' message and
                // processed flag.
                event = EventProcessor.getInstance().request(event);
                if (Utils.notBlankString(event.getMessage())) {
                    throw new BGMessageException(event.getMessage());
                }

                if (!event.isProcessed()) {
                    
                    BigDecimal currentLimit = contract.getBalanceLimit();
                    // The new limit is the current limit plus the delta. For example, a current
                    // limit of 1000 and a delta of -300 give 700.
                    BigDecimal newLimit = currentLimit.add(limit);
                    limitManager.updateContractLimit(userId, newLimit, contractId, comment, period);

                    // Both events are queued to fire only after the transaction commits, so
                    // listeners never see an uncommitted limit.
                    context.publishAfterCommit(new SystemLimitChangedEvent(contractId, newLimit));
                    context.publishAfterCommit(new LimitChangedEvent(contractId, newLimit));

                    // The task is due period days from now. With period 0 it is due at the current
                    // moment.
                    Calendar dt = new GregorianCalendar();
                    dt.add(Calendar.DAY_OF_YEAR, period);
                    
                    // Records the same delta and this user with status ON, so the change stays
                    // listed among the contract's pending move tasks.
                    LimitChangeTask task = new LimitChangeTask();
                    task.setContractId(contractId);
                    task.setDate(dt.getTime());
                    task.setUserId(userId);
                    task.setDeltaSum(limit);
                    task.setStatus(ContractLimitAvtoStatus.ON);
                    limitManager.addMoveTask(task);
                }
            }
        } else {
            throw new BGMessageException("Ошибка в параметрах cid="+contractId+"; period="+period);
        }
    }

    @Override
    public void contractLimitMove(int contractId, BigDecimal amount, int days) throws Exception {
        LimitManager lm = new LimitManager(getConnection());
        ContractLimitManager clm = new ContractLimitManager(getConnection());
        Contract contract = getContractDao().get(contractId);

        ChangeContractLimitEvent event = new ChangeContractLimitEvent(contract.getId(), -1);
        event = EventProcessor.getInstance().request(event);
        if (Utils.notBlankString(event.getMessage())) {
            throw new BGMessageException(event.getMessage());
        }

        if (!event.isProcessed()) {

            ContractLimitParameters clp = clm.getContractLimitParameters(getSetup(), contract);
            // The lowering happens only when parameters exist, amount and days are positive and
            // the contract is in debit balance mode. Otherwise the call returns without error.
            if (clp != null && amount.compareTo(BigDecimal.ZERO) > 0 && days > 0 && contract.getBalanceMode() == Contract.DEBET_BALANCE_MODE) {
                // Both bounds are inclusive. An amount equal to getMinSumm() or getMaxSumm()
                // passes.
                if (amount.compareTo(clp.getMinSumm()) < 0 || amount.compareTo(clp.getMaxSumm()) > 0) {
                    throw new BGMessageException("Сумма должна быть в пределах от " + Utils.formatBigDecimalSumm(clp.getMinSumm()) + " до " + Utils.formatBigDecimalSumm(clp.getMaxSumm()));
                }

                if (days < clp.getMinDays() || days > clp.getMaxDays()) {
                    throw new BGMessageException("Количество дней должно быть в пределах от " + clp.getMinDays() + " до " + clp.getMaxDays());
                }

                // The limit may not drop below the configured minimum. With a limit of 0 and a
                // minimum of -500, an amount of 300 gives -300 and passes, while 600 gives -600
                // and is rejected.
                if (contract.getBalanceLimit().subtract(amount).compareTo(clp.getMinLimit()) < 0) {
                    throw new BGMessageException("Понижение лимита ниже " + Utils.formatBigDecimalSumm(clp.getMinLimit()) + " невозможно.");
                }

                lm.lowLimit(contractId, amount, days);

                // The contract is re-read because lowLimit changed the stored limit, and the
                // events must carry the new value.
                contract = getContractDao().get(contractId);
                context.publishAfterCommit(new ContractLimitUserLow(userId, contractId, amount, days));
                context.publishAfterCommit(new SystemLimitChangedEvent(contractId, contract.getBalanceLimit()));
                context.publishAfterCommit(new LimitChangedEvent(contractId, contract.getBalanceLimit()));
            }
        }
    }

    @Override
    public List<ContractLimitMovement> contractLimitMovementList(int contractId, Date dateFrom, Date dateTo) throws Exception {
        return new ContractLimitMovementDao(getConnection()).list(contractId, dateFrom, dateTo);
    }

    @Override
    public ContractLimitParameters contractLimitParametersGet(int contractId) throws Exception {
        Contract contract = getContractDao().get(contractId);
        return new ContractLimitManager(getConnection()).getContractLimitParameters(getSetup(), contract);
    }

    @Override
    public BigDecimal contractLimitGet(final int contractId) throws Exception {
        final Contract contract = getContractDao().get(contractId);
        // Returns null for an unknown contract, whereas getCurrentContractLimit returns zero.
        return contract != null ? contract.getBalanceLimit() : null;
    }

    @Override
    public void cancelLimitChangeTask(int contractId, List<Integer> taskIds) throws Exception {
        new LimitManager(getConnection()).cancelMoveTask(contractId, taskIds);
    }

    /**
     * limit is the new absolute value, not a delta.
     */
    @Override
    public void updateContractLimit(int contractId, BigDecimal limit, String comment) throws Exception {
        ChangeContractLimitEvent event = new ChangeContractLimitEvent(contractId, userId);
        event = EventProcessor.getInstance().request(event);
        if (Utils.notBlankString(event.getMessage())) {
            throw new BGMessageException(event.getMessage());
        }

        if (!event.isProcessed()) {
            LimitManager limitManager = new LimitManager(getConnection());

            // Every pending move task and its log entry is deleted first, so no scheduled change
            // stays pending once the limit is set directly.
            List<LimitChangeTask> taskList = limitManager.getContractMoveTasks(contractId);
            for(LimitChangeTask task : taskList) {
                limitManager.deleteMoveTaskAndLog(task.getId(), task.getContractId(), task.getUserId());
            }

            // A period of 0 marks this as a permanent change in the manager's record.
            limitManager.updateContractLimit(userId, limit, contractId, comment, 0);

            context.publishAfterCommit(new SystemLimitChangedEvent(contractId, limit));
            context.publishAfterCommit(new LimitChangedEvent(contractId, limit));
        }
    }

    @Override
    public boolean checkContractLimitUpdate(int contractId, Holder<Integer> amount) throws Exception {
        LimitManager limitManager = new LimitManager(getConnection());
        amount.value = limitManager.getContractMoveTasks(contractId).size();
        return getSetup().getBoolean("reject.limit.update", false);
    }

    @Override
    public BigDecimal getCurrentContractLimit(int contractId) throws Exception {
        // Uses its own DAO, closed by try-with-resources, instead of the cached field. A missing
        // contract yields BigDecimal.ZERO.
        try(ContractDao contractDao = new ContractDao(getConnection(), userId)) {
            Contract contract = contractDao.get(contractId);
            return contract!=null ? contract.getBalanceLimit() : BigDecimal.ZERO;
        }
    }

    @Override
    public SearchResult<ContractSubPanelLog> searchContractLimitLog(int contractId, Page page, Period period, String[] sort) throws Exception {
        final SearchResult<ContractSubPanelLog> searchResult = new SearchResult<ContractSubPanelLog>(page);
        final List<ContractSubPanelLog> list = searchResult.getList();
        // A null period passes null dates on, leaving the range open on the manager's side.
        Calendar date1 = TimeUtils.convertDateToCalendar(period != null ? period.getDateFrom() : null);
        Calendar date2 = TimeUtils.convertDateToCalendar(period != null ? period.getDateTo() : null);
        LimitManager lm = new LimitManager(getConnection());
        for(LimitManager.UserLimitMove userLimitMove : lm.getUserLimitMove(contractId, date1, date2)) {
            ContractSubPanelLog log = new ContractSubPanelLog();
            log.setContractId(contractId);
            log.setDate1(userLimitMove.getDate1().getTime());
            log.setDate2(userLimitMove.getDate2().getTime());
            log.setSum(new BigDecimal(userLimitMove.getSumm()));
            // Status codes 0, 1 and 2 map to not repaid, partly repaid and repaid. Every other
            // code is shown as overdue.
            switch (userLimitMove.getStatus()) {
                case 0:
                    log.setStatus("не погашено");
                    break;
                case 1:
                    log.setStatus("частично погашено");
                    break;
                case 2:
                    log.setStatus("погашено");
                    break;
                default:
                    log.setStatus("просрочено");
                    break;
            }
            list.add(log);
        }
        // All moves of the period come in one page, so their number is the record count.
        if (page != null)
            page.setRecordCount(list.size());
        return searchResult;
    }

    @Override
    public SearchResult<ContractSubPanelManage> searchContractLimitManage(int contractId, Page page, String[] sort) throws Exception {
        final SearchResult<ContractSubPanelManage> searchResult = new SearchResult<ContractSubPanelManage>(page);
        // The manager receives the search result as well and returns the list that is stored in
        // it.
        searchResult.setList(new LimitManager(getConnection()).getContractManage(searchResult, contractId));
        return searchResult;
    }

    @Override
    public void setContractLimitMode(int contractId, int mode) throws Exception {
        LimitManager limitManager = new LimitManager(getConnection());
        // The mode is written only when it differs from the stored one, so repeating the same mode
        // leaves no new record.
        int currentMode = limitManager.getLimitMode(contractId);
        if (currentMode != mode) {
            new LimitManager(getConnection()).setLimitManageMode(userId, contractId, mode);
        }
    }
}
