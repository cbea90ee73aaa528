/*
 * Switches the session's "contract_current" (and "clientid") between the main contract in
 * "contract_general" and the contracts in "contract_sublist", then redirects to the dashboard of
 * whichever contract is current. The module setting "web.sub.contract.auth.mode" decides the
 * rights: in SUBCONTRACT_ONLY mode, switching to a subcontract or back to the main contract needs
 * a "logged_as_cid" contract that is not itself a sub.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.Contract;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.List;

public class ActionSuper extends ActionBase
{
	public static final int ALL_CONTRACTS = 1;
	public static final int SUBCONTRACT_ONLY = 2;

	@Override
	public void doAction() throws Exception
	{
		int id = getIntParameter( "id", 0 );
		HttpSession session = request.getSession();
		// режим авторизации из настройки модуля
		int currentAuthContractMode = setup.getInt( "web.sub.contract.auth.mode", ALL_CONTRACTS );
		boolean showSubcontractOnly = currentAuthContractMode == SUBCONTRACT_ONLY;
		Contract loggedAsContract = (Contract)session.getAttribute( "logged_as_cid" );

		if( id > 0 )
		{
			Contract contract = (Contract)session.getAttribute( "contract_general" );
			// Choosing the main contract's own id is allowed in every mode.
			if( contract.getId() == id )
			{
				session.setAttribute( "clientid", contract.getId() );
				session.setAttribute( "contract_current", contract );
			}
			else if( (loggedAsContract != null && !loggedAsContract.isSub()) || !showSubcontractOnly )
			{
				// Only ids found in "contract_sublist" are taken; an unknown id leaves the current
				// contract unchanged.
				for( Contract subContract : (List<Contract>)session.getAttribute( "contract_sublist" ) )
				{
					if( subContract.getId() == id )
					{
						session.setAttribute( "clientid", subContract.getId() );
						session.setAttribute( "contract_current", subContract );
						break;
					}
				}
			}
		}
		else if( id == -1 && ((loggedAsContract != null && !loggedAsContract.isSub()) || !showSubcontractOnly) )
		{
			// Возвращаемся в кабинет основного договра
			Contract contract = (Contract)session.getAttribute( "contract_general" );
			session.setAttribute( "clientid", contract.getId() );
			session.setAttribute( "contract_current", contract );
		}

		try
		{
			Contract contract = (Contract)session.getAttribute( "contract_current" );
			// The redirect always goes to the contract that is current after the switch, and an
			// IOException from sendRedirect is ignored.
			response.sendRedirect( "webexecuter?module=contract.dashboard&action=Dashboard&contractId=" + contract.getId() );
		}
		catch( IOException e )
		{

		}
	}
}
