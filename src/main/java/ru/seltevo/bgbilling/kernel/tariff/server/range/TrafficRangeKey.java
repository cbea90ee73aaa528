package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.Calendar;

/**
 * Ключ диапазона: узел дерева и ключ периода. Ключ периода - long: биты 52-59 - режим периода,
 * 48-51 - тип, младшие 48 бит - значение периода (для режимов 2/12 - yyyyMM, 3/13 - yyyyMMdd,
 * 4/14 - yyyyMMddHH, 5/15 - код опции договора, иначе - код учётного периода или yyyyMM, если его
 * нет).
 */
public class TrafficRangeKey
{
	private static final int MODE_SHIFT = 52;
	private static final int TYPE_SHIFT = 48;
	private static final long VALUE_MASK = ( 1L << TYPE_SHIFT ) - 1;

	public long treeNodeId;
	public long key;

	public TrafficRangeKey( long treeNodeId, long key )
	{
		this.treeNodeId = treeNodeId;
		this.key = key;
	}

	public void setKey( long treeNodeId, long key )
	{
		this.treeNodeId = treeNodeId;
		this.key = key;
	}

	public long getTreeNodeId()
	{
		return treeNodeId;
	}

	public long getKey()
	{
		return key;
	}

	public static long getKey( int mode, int type, int accountingPeriodId, int contractTariffOptionId, Calendar time )
	{
		long value;
		switch( mode )
		{
			case 2:
			case 12:
				value = time.get( Calendar.YEAR ) * 100L + ( time.get( Calendar.MONTH ) + 1 );
				break;
			case 3:
			case 13:
				value = ( time.get( Calendar.YEAR ) * 100L + ( time.get( Calendar.MONTH ) + 1 ) ) * 100L + time.get( Calendar.DAY_OF_MONTH );
				break;
			case 4:
			case 14:
				value = ( ( time.get( Calendar.YEAR ) * 100L + ( time.get( Calendar.MONTH ) + 1 ) ) * 100L + time.get( Calendar.DAY_OF_MONTH ) ) * 100L
						+ time.get( Calendar.HOUR_OF_DAY );
				break;
			case 5:
			case 15:
				value = contractTariffOptionId;
				break;
			default:
				value = accountingPeriodId > 0 ? accountingPeriodId : time.get( Calendar.YEAR ) * 100L + ( time.get( Calendar.MONTH ) + 1 );
				break;
		}

		return ( (long)( mode & 0xff ) << MODE_SHIFT ) | ( (long)( type & 0xf ) << TYPE_SHIFT ) | ( value & VALUE_MASK );
	}

	public static int getMode( long key )
	{
		return (int)( ( key >>> MODE_SHIFT ) & 0xff );
	}

	public static int getType( long key )
	{
		return (int)( ( key >>> TYPE_SHIFT ) & 0xf );
	}

	/**
	 * Час суток периода для почасовых ключей (режимы 4 и 14); для остальных - -1. В calendar
	 * устанавливается начало часа.
	 */
	public static int getHourOfDay( long key, Calendar calendar )
	{
		int mode = getMode( key );
		if( mode != 4 && mode != 14 )
		{
			return -1;
		}

		long value = key & VALUE_MASK;
		int hour = (int)( value % 100 );
		value /= 100;
		int day = (int)( value % 100 );
		value /= 100;
		int month = (int)( value % 100 );
		int year = (int)( value / 100 );

		if( calendar != null )
		{
			calendar.clear();
			calendar.set( year, month - 1, day, hour, 0, 0 );
		}

		return hour;
	}

	@Override
	public int hashCode()
	{
		return 31 * Long.hashCode( treeNodeId ) + Long.hashCode( key );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( !( obj instanceof TrafficRangeKey ) )
			return false;
		TrafficRangeKey other = (TrafficRangeKey)obj;
		return treeNodeId == other.treeNodeId && key == other.key;
	}

	@Override
	public String toString()
	{
		return "TrafficRangeKey [treeNodeId=" + treeNodeId + ", mode=" + getMode( key ) + ", key=" + key + "]";
	}
}
