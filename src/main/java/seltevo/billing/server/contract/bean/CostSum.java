package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

/**
 * Сумма наработки договора по услуге.
 */
public class CostSum
{
	public final int contractId;
	public final int serviceId;
	public BigDecimal cost;

	public CostSum( int contractId, int serviceId, BigDecimal cost )
	{
		this.contractId = contractId;
		this.serviceId = serviceId;
		this.cost = cost != null ? cost : BigDecimal.ZERO;
	}
}
