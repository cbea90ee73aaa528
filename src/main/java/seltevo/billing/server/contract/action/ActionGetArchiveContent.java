/*
 * Returns the contents of an archived file from the given folder as lines under an archive
 * element, reading it through ContractRemover.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.ActionBase;

import org.w3c.dom.Element;

public class ActionGetArchiveContent extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        String file = getParameter( "file" );
        String folder = getParameter( "folder" );

        // If either parameter is missing or empty, nothing is read and the response stays empty.
        if( file != null && folder != null && file.length() > 0 && folder.length() > 0 )
        {

            ContractRemover cr = new ContractRemover( con, folder );
            String archive = cr.getArchiveContent( file );

            Element archiveEl = createElement( rootNode, "archive" );
            stringToLines( archiveEl, archive );
        }
    }
}
