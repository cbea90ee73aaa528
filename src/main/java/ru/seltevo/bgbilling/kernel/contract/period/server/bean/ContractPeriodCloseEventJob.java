/*
 * Scheduled job that publishes a ContractPeriodCloseEvent when a contract period reaches its end.
 * It reads the period id from the job parameters, loads the period on the job's connection, and
 * publishes only after flipping the stored flag from pending to sent.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.bean;

import java.sql.Connection;
import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodCloseEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.oss.kernel.job.server.JobContext;

public class ContractPeriodCloseEventJob implements Callable<Object> {
    public static final String PARAM_CONTRACT_PERIOD_ID = "contractPeriodId";

    @Override
    public Object call() throws Exception {
        JobContext context = JobContext.get();

        Connection con = context.getConnection();

        ParameterMap params = context.getJobParams();

        // Sleeps half the remaining time per pass, so 8 s early sleeps 4 s, then 2 s, then 1 s and
        // so on, until the trigger time is reached.
        while (context.getJobTriggerTime().getTime() > System.currentTimeMillis()) {
            Thread.sleep(Math.max(0, (context.getJobTriggerTime().getTime() - System.currentTimeMillis()) / 2));
        }

        ContractPeriod contractPeriod = null;

        int contractPeriodId = params.getInt(PARAM_CONTRACT_PERIOD_ID, -1);

        ContractPeriodDao contractPeriodDao = new ContractPeriodDao(con);

        contractPeriod = contractPeriodDao.get(contractPeriodId);

        // The flag update succeeds for only one caller and only while the event is pending, so a
        // rerun or a cleared flag publishes nothing.
        if (contractPeriod != null && contractPeriodDao.setSentCloseEventFlag(contractPeriod.getId())) {
            EventProcessor.getInstance().publish(new ContractPeriodCloseEvent(contractPeriod, 0));
        }

        return contractPeriod;
    }
}
