package seltevo.billing.server.tariff.detail;

/**
 * Значение детализации тарификации: объём и стоимость по ключу. notRangeAll = false - стоимость
 * посчитана по всему объёму узла (тип "range_take_all"), такие значения не суммируются.
 */
public class TariffDetailValue
	extends TariffDetailKey
{
	public long amount;
	public double cost;
	public final boolean notRangeAll;

	public TariffDetailValue( int cid, int typeId, int serviceId )
	{
		this( cid, typeId, serviceId, 0, 0, true );
	}

	public TariffDetailValue( int cid, int typeId, int serviceId, long amount, double cost )
	{
		this( cid, typeId, serviceId, amount, cost, true );
	}

	public TariffDetailValue( int cid, int typeId, int serviceId, long amount, double cost, boolean notRangeAll )
	{
		super( cid, typeId, serviceId );
		this.amount = amount;
		this.cost = cost;
		this.notRangeAll = notRangeAll;
	}
}
