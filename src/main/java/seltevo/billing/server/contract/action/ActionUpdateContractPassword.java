/*
 * Sets a contract's password, either from the request or generated, and logs the change.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.Utils;

public class ActionUpdateContractPassword
		extends ActionBase {

	@Override
	public void doAction() throws Exception {
		String value = getParameter("value", "");
		// Any non-blank set_pswd asks for a generated password, which replaces whatever value was
		// sent.
		boolean isPswdAuto = Utils.notBlankString(getParameter("set_pswd"));

		if (isPswdAuto) {
			value = PswdGen.generatePassword(setup);
		}

		// cid is checked only after generation, so a negative cid fails with an illegal argument
		// exception before any update.
		if (cid < 0) {
			throw new BGIllegalArgumentException();
		}

		// The same value is passed as both first arguments. A log entry with the current time,
		// contract and user, but no password, is written only when updatePassword returns true.
		if (updatePassword(value, value, isPswdAuto)) {
			new ContractPasswordLogDao(con)
					.addContractPasswordLogItem(
							ContractPasswordLogItem.builder()
									.setDatetime(new Date())
									.setContractId(cid)
									.setUserId(userId)
									.build());
		}
	}
}
