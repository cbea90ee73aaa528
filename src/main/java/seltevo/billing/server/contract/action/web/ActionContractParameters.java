/*
 * Lists the parameters of the session's "contract_current" contract with their values: ids come
 * from the contract's parameter group, preferences from those ids, and values are fetched for
 * exactly the listed preferences. Nothing is set when the session holds no contract.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.contract.bean.Contract;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameters;

public class ActionContractParameters extends AbstractAction
{

	public ActionContractParameters()
	{
		super( "contract" );
	}

	@Override
	public void execute() throws Exception
	{
		Contract contract = (Contract) context.getRequest().getSession().getAttribute( "contract_current" );

		if( contract != null )
		{
			// The group value is passed on unchanged, zero included, and this class applies no
			// read/write filtering of its own.
			Set<Integer> parameterIds = ContractParameters.getContractParameterIdsInGroup( contract.getParamGroup(), con );
			List<ContractParameterPref> showList = ContractParameters.getContractParameterPrefList( parameterIds, con );

			setResultParam( "paramList", showList );
			setResultParam( "paramValue", ContractParameters.getContractParameterValue(showList, contract.getId(), con) );
		}
	}
}
