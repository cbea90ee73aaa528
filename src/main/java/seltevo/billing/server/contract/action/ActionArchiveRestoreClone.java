/*
 * Restores a contract from an archived file. It runs only when both the file and folder parameters
 * are present; a ContractRemover bound to the connection and folder does the restore, and any
 * error text it returns is thrown as a BGException.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Восстанавливает договор из файла.
 */
public class ActionArchiveRestoreClone
	extends ActionBase
{

	public void doAction()
		throws Exception
	{
		final String file = getParameter("file");
		final String folder = getParameter("folder");
		
		// If either parameter is missing, the action does nothing and reports no error.
		if ( file != null && folder != null )
		{
			final ContractRemover remover = new ContractRemover(con, folder);
			final String err = remover.restoreContractClone(file);
			if (err != null)
			{
				throw new BGException(err);
			}
		}
	}
}
