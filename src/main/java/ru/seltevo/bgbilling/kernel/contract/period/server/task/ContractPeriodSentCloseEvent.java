/*
 * Runs as a task that reads contract periods from the database, sets a sent-close-event flag on
 * each one and publishes a close event for each period whose flag update succeeds; the "period"
 * setting decides which periods the DAO returns.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.task;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.server.bean.ContractPeriodDao;
import ru.seltevo.bgbilling.kernel.contract.period.server.event.ContractPeriodCloseEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;

public class ContractPeriodSentCloseEvent
    extends TaskBase
{
    @Override
    public String getDescription()
    {
        return defaultDescription +
            "Генерация событий окончания учетного периода.";
    }

    @Override
    protected boolean initTask()
    {
        return true;
    }

    @Override
    protected void executeTask()
    {
        try (Connection con = setup.getDBConnectionFromPool();
            Connection conSlave = setup.getDBSlaveConnectionFromPool())
        {
            ContractPeriodDao contractPeriodDao = new ContractPeriodDao( con );
            EventProcessor eventProcessor = EventProcessor.getInstance();

            // The "period" setting defaults to 15 * 60 = 900, the same value as the default
            // declared in taskParameters.
            for( ContractPeriod contractPeriod : contractPeriodDao.getContractPeriodList( taskSetup.getInt( "period", 15 * 60 ) ) )
            {
                // An event is published only when the flag update returns true, so a period whose
                // flag is not set gets no event.
                if( contractPeriodDao.setSentCloseEventFlag( contractPeriod.getId() ) )
                {
                    eventProcessor.publish( new ContractPeriodCloseEvent( contractPeriod, 0 ) );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
            // The exception is logged and stored rather than rethrown, and the remaining periods
            // in the loop are skipped.
            error = ex;
        }
    }

    @Override
    public List<TaskParameter> taskParameters()
    {
        List<TaskParameter> taskParameters = super.taskParameters();
        taskParameters.add( new TaskParameter().setKey( "period" ).setTitle( "period" ).setDefaultValue( "900" ) );
        return taskParameters;
    }
}
