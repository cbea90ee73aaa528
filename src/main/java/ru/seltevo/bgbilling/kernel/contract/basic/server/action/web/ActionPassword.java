/*
 * Serves the customer web pages for the contract password. log() shows the 15 newest
 * password-change entries. password() asks ContractDao to change the password using two submitted
 * fields, and on success it writes a log entry. Each method renders its result through the
 * module's dispatcher.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionPassword
	extends AbstractAction
{
	public ActionPassword()
	{
		super( "contract" );
	}

	@Override
	public void execute()
		throws Exception
	{
		setResultParam( "pageTitle", getPageTitle( 4, moduleName ) );
		setResultParam( "jspPage", "contract/password.jsp" );
	}

	public void log()
		throws Exception
	{
		ContractPasswordLogDao contractPasswordLogDao = new ContractPasswordLogDao( con );

		// The first page holds 15 entries, sorted by lastUpdate with the newest first.
		SearchResult<ContractPasswordLogItem> searchResult = new SearchResult<>( new Page( 1, 15 ) );
		searchResult.setSort( new String[] { "lastUpdate:DESC" } );
		contractPasswordLogDao.searchContractPasswordLogItemByContractId( searchResult, contractId );

		setResultParam( "logList", searchResult.getList() );
		// The user map lets the page resolve the user ids stored in the log.
		setResultParam( "userMap", UserMap.getMap() );

		requestDispatcher( moduleName, "password_log" );
	}

	public void password()
		throws BGException
	{
		String pswd1 = context.getRequest().getParameter( "pswd1" );
		String pswd2 = context.getRequest().getParameter( "pswd2" );

		// When either field is missing, the form is shown again with neither a status nor an
		// error.
		if( pswd1 != null && pswd2 != null )
		{
			try( ContractDao contractDao = new ContractDao( con, userId ) )
			{
				ContractPasswordLogDao contractPasswordLogDao = new ContractPasswordLogDao( con );
				// An entry is logged and status "ok" is set only when updatePassword returns true.
				if( contractDao.updatePassword( contractId, pswd1, pswd2, false ) )
				{
					// The entry records the time and contract, with user id -1 instead of the
					// action's userId.
					contractPasswordLogDao.addContractPasswordLogItem(
							ContractPasswordLogItem.builder()
									.setDatetime( new Date() )
									.setContractId( contractId )
									.setUserId( -1 )
									.build() );

					setResultParam( "status", "ok" );
				}
			}
			catch( Exception e )
			{
				// Any exception, including one from the DAO or the logging call, is shown in the
				// form as error text.
				setResultParam( "error", e.getMessage() );
			}
		}

		requestDispatcher( moduleName, "password_form" );
	}
}
