/*
 * Restores a contract from an archive file in the given folder, turning any non-blank error text
 * from ContractRemover into a BGException.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionArchiveRestore
	    extends ActionBase
{
	@Override
	public void doAction()
		    throws Exception
	{
		String file = getParameter( "file" );
		String folder = getParameter( "folder" );
				
		// If file or folder is missing, the action does nothing and reports no error.
		if( file != null && folder != null )
		{
			String err = new ContractRemover( con, folder ).restoreContract( file );
			if( Utils.notBlankString( err ) )
				throw new BGException( err );
		}
	}
}
