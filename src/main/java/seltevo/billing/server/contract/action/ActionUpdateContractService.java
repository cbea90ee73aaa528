/*
 * Creates or updates the link between a contract and a service for a date period. The period is
 * validated first; after that, only when both sid and cid are positive, closed-period rules may be
 * checked, the ContractService is saved through ContractServiceManager, and two events are queued
 * to publish after commit. With a non-positive sid or cid, nothing is saved and no error is
 * raised.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ServiceUpdateEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionUpdateContractService
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // id stays a string and is passed as-is to updateContractService, with "new" as the
        // default for creating a record.
        String id = getParameter("id", "new");
        int sid = getIntParameter("sid", -1);
        int cid = getIntParameter("cid", -1);

        Date dateFrom = getDateParameter("date1",null);
        Date dateTo = getDateParameter("date2",null);

        TimeUtils.checkPeriod( dateFrom, dateTo);

        if( sid > 0 && cid > 0 ){

			ContractServiceManager manager = new ContractServiceManager(con);

			Calendar closedDate = null;
			// The closed-period check applies only when ClosedDateChecker returns a date for this
			// action, module and user.
			if( (closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractService",mid,userId)) != null){

				Date oldDate1 = null;
				Date oldDate2 = null;
				// For a positive id, the stored dates are loaded so the checker can compare the
				// old period with the new one; for "new", Utils.parseInt does not give a positive
				// number and both old dates stay null.
				if( Utils.parseInt(id) > 0 ) {
					ContractService old = manager.getContractServiceById(Utils.parseInt(id));
					oldDate1 = old.getDateFrom();
					oldDate2 = old.getDateTo();
				}
				ClosedDateChecker.checkDatesForUpdate(closedDate, oldDate1, oldDate2, dateFrom, dateTo);
			}

            ContractService contractService = ContractService.builder()
				.setContractId(cid)
				.setServiceId(sid)
				.setDateFrom(dateFrom)
				.setDateTo(dateTo)
				.setComment( getParameter("comment", ""))
				.build();

			manager.updateContractService(id, contractService);
			if( contractService != null) {
				// событие об изменении услуги договора
				context.publishAfterCommit( new ServiceUpdateEvent( userId, contractService) );
				// событие об изменении набора услуг договора
				context.publishAfterCommit( new ContractServicesChangedEvent( cid ) );
			}
        }
    }
}
