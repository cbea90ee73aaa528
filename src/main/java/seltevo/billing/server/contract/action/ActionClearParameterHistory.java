/*
 * Clears the stored history of one contract parameter through ContractParameterManager. The
 * contract and parameter ids must both be positive, or BGIllegalArgumentException is thrown. pt is
 * passed through unchecked and is -1 when absent.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Очистка истории параметра договора.
 */
public class ActionClearParameterHistory
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		final int cid = getIntParameter( "cid", -1 );
		final int pid = getIntParameter( "pid", -1 );
		final int pt = getIntParameter( "pt", -1 );

		if (cid > 0 && pid > 0)
			new ContractParameterManager(con).clearParameterHistory(cid, pid, pt);
		else
			throw new BGIllegalArgumentException();
	}
}
