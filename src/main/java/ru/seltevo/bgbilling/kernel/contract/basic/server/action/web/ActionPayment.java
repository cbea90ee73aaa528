/*
 * Prepares the contract payment page: it sets the page title and JSP path, then has the base class
 * fill the minimum and maximum sum, the customer address and the payment methods.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.basic.server.bean.Constants;

@WebAction(title = "Оплата")
public class ActionPayment extends AbstractAction
{

	public ActionPayment()
	{
		super( "contract" );
	}

	@Override
	@WebOperation(title = "Основная страница")
	public void execute() throws Exception
	{
		setResultParam( "pageTitle", getPageTitle( 1, moduleName ) );

		setResultParam( "jspPage", "contract/contract_payment.jsp" );

		setMinMaxSum( moduleName, Constants.class );

		setCustomerAddress( moduleName, Constants.class );

		setModulePaymentMethods();

		// Without getBody=true only result parameters are set, and no page body is dispatched.
		if( req.getBoolean( "getBody", false ) )
			requestDispatcher( moduleName, "../contract/contract_payment" );
	}

	@WebOperation(title = "Оплата")
	public void pay() throws BGException
	{

	}
}
