/*
 * Changes a contract's start date to the date in the value parameter, after an optional
 * closed-period check, and saves it through the contract DAO.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionUpdateContractDate1
		extends ActionBase {
	public ActionUpdateContractDate1() {
	}

	@Override
	public void doAction() throws Exception {
		int cid = getIntParameter("id", -1);

		Date value = getDateParameter("value");
		
		try (ContractDao contractDao = new ContractDao(con, userId)) {
			// An unknown or absent id, which defaults to -1, finds no contract and raises a
			// message exception before anything is written.
			Contract contract = contractDao.get(cid);
			if (contract == null) {
				throw new BGMessageException("Договор не существует!");
			}

			Calendar closedDate = null;
			// The closed-period check runs only when the checker returns a closing date for this
			// action, module and user. The checker is then given that date along with the old and
			// new start dates.
			if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate1", mid, userId)) != null) { //проверить на закрытую дату
				Date olddate1 = contract.getDateFrom();
				ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, value);
			}

			contract.setDateFrom(value);
			contractDao.update(contract);
		}
	}
}
