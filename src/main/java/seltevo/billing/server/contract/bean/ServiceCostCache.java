package seltevo.billing.server.contract.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Накопитель сумм наработки по парам договор-услуга: суммы одной пары складываются.
 */
public class ServiceCostCache
{
	private final Map<Long, CostSum> amounts = new LinkedHashMap<>();

	public void addAmount( CostSum costSum )
	{
		long key = ( (long)costSum.contractId << 32 ) | ( costSum.serviceId & 0xFFFFFFFFL );
		CostSum sum = amounts.get( key );
		if( sum == null )
		{
			amounts.put( key, new CostSum( costSum.contractId, costSum.serviceId, costSum.cost ) );
		}
		else
		{
			sum.cost = sum.cost.add( costSum.cost );
		}
	}

	public Collection<CostSum> getAmounts()
	{
		return new ArrayList<>( amounts.values() );
	}
}
