/*
 * Implements the contract period web service on the request's connection, with userId inherited
 * from AbstractService. Saving reads the stored copy first, writes the new one, publishes
 * ContractPeriodUpdateEvent, and, when the close-job setting is on, cancels the old close job and
 * schedules a new one at the period's end, then saves again to store the new job id. Deleting
 * cancels the stored job under the same setting before removing the row, and publishes
 * ContractPeriodDeleteEvent only if a row went away.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.service;

import jakarta.jws.WebService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService;
import ru.seltevo.bgbilling.kernel.contract.period.server.bean.ContractPeriodCloseEventJob;
import ru.seltevo.bgbilling.kernel.contract.period.server.bean.ContractPeriodDao;
import ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodDeleteEvent;
import ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService")
public class ContractPeriodServiceImpl extends AbstractService implements ContractPeriodService {

    /**
     * Setup key that turns close-job scheduling on; read with a default of false on each save and
     * delete.
     */
    private static final String KEY_CLOSE_JOB_ENABLE = "contract.period.job.close.event.enable";

    private Setup setup = Setup.getSetup();

    @Override
    public SearchResult<ContractPeriod> contractPeriodSearch(int contractId, String[] sort, Page page) throws Exception {
        SearchResult<ContractPeriod> searchResult = new SearchResult<>(page, sort);
        ContractPeriodDao contractPeriodDao = new ContractPeriodDao(getConnection());
        contractPeriodDao.searchContractPeriod(searchResult, contractId);

        return searchResult;
    }

    @Override
    public ContractPeriod contractPeriodGet(int id) throws Exception {
        ContractPeriodDao contractPeriodDao = new ContractPeriodDao(getConnection());
        return contractPeriodDao.get(id);
    }

    @Override
    public ContractPeriod contractPeriodUpdate(ContractPeriod contractPeriod) throws Exception {
        Objects.requireNonNull(contractPeriod);

        ContractPeriodDao contractPeriodDao = new ContractPeriodDao(getConnection());

        // The stored copy is read before writing, since the event and the job decisions compare
        // against it; null for new periods.
        ContractPeriod oldContractPeriod = contractPeriod.getId() < 1 ? null : contractPeriodDao.get(contractPeriod.getId());

        // The caller's user id replaces whatever the client sent.
        contractPeriod.setUserId(userId);

        contractPeriodDao.update(contractPeriod);

        EventProcessor.getInstance().publish(new ContractPeriodUpdateEvent(oldContractPeriod, contractPeriod, contractPeriod.getContractId(), userId));

        if (setup.getBoolean(KEY_CLOSE_JOB_ENABLE, false)) {
            LocalDateTime oldTo = oldContractPeriod == null ? null: oldContractPeriod.getPeriod().getLocalDateTimeTo();
            LocalDateTime newTo = contractPeriod.getPeriod().getLocalDateTimeTo();

            // True when the end date was set, cleared or moved, or close events were just turned
            // on for an unchanged end date.
            boolean dateToChange = oldTo == null ? newTo != null
                    : newTo == null || !oldTo.isEqual(newTo) || !oldContractPeriod.isGenerateCloseEvent();

            // Cancels the stored job when close events are off or the timing changed; the id comes
            // from the stored copy, not from the client's object.
            if (!contractPeriod.isGenerateCloseEvent() || dateToChange) {
                long jobId = oldContractPeriod == null ? 0 : oldContractPeriod.getJobId();
                if (jobId > 0) {
                    JobScheduler jobScheduler = JobScheduler.getInstance("contract_period", 0);
                    jobScheduler.cancel(jobId);
                }
            }

            // Schedules only with an end date; e.g. generate on and the end moved from the 10th to
            // the 12th cancels the old job above and schedules one at the 12th.
            if (contractPeriod.isGenerateCloseEvent() && dateToChange && newTo != null) {
                Map<String, String> params = new HashMap<>();
                params.put(ContractPeriodCloseEventJob.PARAM_CONTRACT_PERIOD_ID, String.valueOf(contractPeriod.getId()));

                JobScheduler jobScheduler = JobScheduler.getInstance("contract_period", 0);

                long jobId = jobScheduler.schedule(ContractPeriodCloseEventJob.class, new ParameterMap.DefaultParameterMap(params),
                        contractPeriod.getPeriod().getDateTo());

                contractPeriod.setJobId(jobId);

                // Second write stores the job id on the same row, rewriting every other column
                // with the same values.
                contractPeriodDao.update(contractPeriod);
            }
        }

        return contractPeriod;
    }

    @Override
    public boolean contractPeriodDelete(int id) throws Exception {
        ContractPeriodDao contractPeriodDao = new ContractPeriodDao(getConnection());
        // Fetched before deletion so its job can be cancelled and it can go into the delete event.
        ContractPeriod oldContractPeriod = contractPeriodDao.get(id);

        if (setup.getBoolean(KEY_CLOSE_JOB_ENABLE, false) && oldContractPeriod != null) {
            long jobId = oldContractPeriod.getJobId();
            if (jobId > 0) {
                JobScheduler jobScheduler = JobScheduler.getInstance("contract_period", 0);
                jobScheduler.cancel(jobId);
            }
        }

        // The event fires only when at least one row was removed.
        boolean result = contractPeriodDao.delete(id) > 0;

        if(result) {
            EventProcessor.getInstance().publish(new ContractPeriodDeleteEvent(oldContractPeriod, userId));
        }

        return result;
    }
}
