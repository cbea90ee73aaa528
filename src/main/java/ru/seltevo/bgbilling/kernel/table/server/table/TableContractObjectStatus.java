package ru.seltevo.bgbilling.kernel.table.server.table;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.Utils;

/**
 * Statuses of one contract object (parameter "objectId"), with the contract's own statuses filling
 * the periods the object has none; those rows have id 0 and are marked " [дог.]".
 */
public class TableContractObjectStatus extends TableContractStatus
{
	@Override
	protected int getObjectId(BGUTableParams tableParams) {
		return Utils.parseInt(tableParams.get("objectId"));
	}
}
