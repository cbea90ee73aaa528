package seltevo.billing.server.tariff.detail;

/**
 * Ключ детализации тарификации: договор, тип стоимости, услуга.
 */
public class TariffDetailKey
{
	public final int cid;
	public final int typeId;
	public final int serviceId;

	public TariffDetailKey( int cid, int typeId, int serviceId )
	{
		this.cid = cid;
		this.typeId = typeId;
		this.serviceId = serviceId;
	}

	@Override
	public int hashCode()
	{
		return ( cid * 31 + typeId ) * 31 + serviceId;
	}

	/**
	 * Равны ключи с теми же договором, типом и услугой (значение детализации равно своему ключу).
	 */
	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( !( obj instanceof TariffDetailKey ) )
			return false;
		TariffDetailKey other = (TariffDetailKey)obj;
		return cid == other.cid && typeId == other.typeId && serviceId == other.serviceId;
	}
}
