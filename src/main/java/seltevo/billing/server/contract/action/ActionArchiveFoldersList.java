/*
 * Lists the archive folders that ContractRemover reports when opened at "/", as response list
 * items whose id and title are both the folder name.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

public class ActionArchiveFoldersList
	    extends ActionBase
{
	@Override
	public void doAction()
		    throws Exception
	{
		Element foldersEl = createElement( rootNode, "folder_list" );
		ContractRemover cr = new ContractRemover( con, "/" );
		for (String folder : cr.getFolders())
		    addListItem( foldersEl, folder, folder );
		cr.close();
	}
}
