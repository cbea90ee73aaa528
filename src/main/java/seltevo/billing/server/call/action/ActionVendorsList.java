/*
 * Builds a vendors list element under the response root from the vendors module setting, whose
 * entries are separated by semicolons and each written as code=title; only entries with exactly
 * two parts and a positive code become list items.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionVendorsList extends ActionBase
{
	@Override
    public void doAction() throws Exception
	{
		Element vendors = createElement( rootNode, "vendors" );
		
		final String vendorsStr = moduleSetup.get( "vendors", null );
		if( vendorsStr != null )
		{
			StringTokenizer st = new StringTokenizer( vendorsStr, ";" );
			while( st.hasMoreTokens() ) {
				String vendor = st.nextToken();
				
				//разберем список производителей. формат: код=наименование;
				final StringTokenizer vendorCodeSt = new StringTokenizer( vendor, "=" );
				// The entry 12=Phones yields code 12 and title Phones, while 12=A=B gives three
				// tokens and is skipped.
				if( vendorCodeSt.countTokens() == 2 ) {
					int code = Utils.parseInt( vendorCodeSt.nextToken(), -1 );
					if( code > 0 )
					{
						String title = vendorCodeSt.nextToken();
						addListItem( vendors, code, title );
					}
				}
			}
		}
	}
}
