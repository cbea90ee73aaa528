/*
 * Stores a free-text address as a contract address parameter, or deletes the parameter when the
 * text is empty, and then publishes a parameter-change event.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

public class ActionAddAddressCustom
	extends ActionBase
{
	@Override
	public void doAction()
	throws Exception
	{
		final int pid = getIntParameter( "pid", -1 );
		final String address = getParameter( "address" );

		// cid comes from ActionBase. An absent address is rejected, while an empty one means
		// deletion.
		if( pid == -1 || cid == -1 || address == null)
		{
			throw new BGException( "Недостаточно параметров для выполнения запроса" );
		}

		EntityAttrAddress attrAddress = null;
		try(ContractDao contractDao = new ContractDao(con, userId))
		{
			// Если адрес пустой, то удаляем параметр
			if (address.equals(""))
			{
				contractDao.deleteContractParameter(cid, pid);
			}
			else
			{
				// No house is linked (id -1) and room is empty. The whole text becomes the title,
				// with the optional comment attached.
				attrAddress = EntityAttrAddress.builder(cid, pid)
						.setHouseId(-1)
						.setRoom("")
						.setTitle(address)
						.setComment(getParameter("comment"))
						.build();
				contractDao.updateContractParameter(cid, attrAddress);
			}
		}

		// The event is sent only after commit. After a deletion, attrAddress is still null in the
		// event.
		context.publishAfterCommit( new ContractParamChangedEvent(userId, cid, pid, attrAddress) );
	}
}
