/*
 * Moves one contract parameter by id through the parameter DAO: a direction of 0 (the default)
 * passes true, and any other value passes false. A missing or negative id is rejected before any
 * database call.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

@Deprecated
public class ActionMove extends ActionBase
{

	@Override
	public void doAction()
		throws Exception
	{
		int id = getIntParameter( "id", -1 );
		int direction = getIntParameter( "direction", 0 );

		if( id < 0 )
		{
			throw new BGIllegalArgumentException();
		}

		new ContractParameterPrefDao( con ).moveParam( id, direction == 0 );
	}
	

}
