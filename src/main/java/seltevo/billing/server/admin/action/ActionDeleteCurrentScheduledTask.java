/*
 * Deletes a currently running scheduled task entry, selected by the id request parameter, through
 * SchedulerManager.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerManager;

public class ActionDeleteCurrentScheduledTask
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );

        // A missing id defaults to -1 and is rejected, while id 0 is passed on to the manager.
        if( id < 0 )
            throw new BGIllegalArgumentException();

        SchedulerManager schedulerManager = new SchedulerManager( con );

        schedulerManager.deleteCurrentRunTask( id );
    }
}
