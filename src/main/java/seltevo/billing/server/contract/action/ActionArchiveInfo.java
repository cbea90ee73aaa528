/*
 * Lists archived contract files in a folder as table rows of name and last-modified time. The rows
 * can be filtered by a file mask and an optional date range.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.ActionBase;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;

public class ActionArchiveInfo
	    extends ActionBase
{
	@Override
	public void doAction()
		    throws Exception
	{
		Date date1 = getDateParameter( "date1" );
		Date date2 = getDateParameter( "date2" );
		String folder = getParameter( "folder", "/" );
		String fileMask = getParameter( "mask", "" );
		// An empty mask becomes null before it reaches getContractsFromArchive.
		if (fileMask.length() == 0)
			fileMask = null;
		Element table = createElement( rootNode , "table" );
		Element data = createElement( table , "data" );
		
		try( ContractRemover cr = new ContractRemover( con, folder ) )
		{
			List<File> files = cr.getContractsFromArchive( fileMask );
			for (File arch : files )
			{
				// name
				String name = arch.getName();
				
				// date
				Date createTime = new Date( arch.lastModified() );
				// The date bounds are inclusive and each is optional: a file is dropped only if it
				// was modified strictly before date1 or strictly after date2.
				String lastModif = TimeUtils.format( createTime, "dd.MM.yyyy HH:mm:ss" );
				
				// check date range
				if( (date1 != null && date1.after( createTime )) || (date2 != null && date2.before( createTime )) )
					continue;
				
				Element row = XMLUtils.createElement( data, "row" );
				row.setAttribute( "f0", name );
				row.setAttribute( "f1", lastModif );
			}
		}
	}
}
