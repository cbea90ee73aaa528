package ru.seltevo.bgbilling.kernel.tariff.server.range;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;

/**
 * Загрузчик текущего значения диапазона, когда его нет в кэше.
 */
public interface TrafficRangeLoader
{
	public TrafficRange getRangedTraffic( TariffWorkerContext workerContext, int contractId, long treeNodeId, long key )
		throws BGException;
}
