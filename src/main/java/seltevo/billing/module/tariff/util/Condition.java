package seltevo.billing.module.tariff.util;

/**
 * Условие по времени: битовые маски часов (0-24), дней недели (1-7), дней месяца (1-31) и
 * месяцев (1-12), в этом порядке. Маска 0 - любое значение.
 */
public class Condition
	implements Cloneable
{
	private static final String[] TITLES = { "час", "день недели", "день месяца", "месяц" };
	private static final int[] MIN = { 0, 1, 1, 1 };
	private static final int[] MAX = { 24, 7, 31, 12 };

	private int[] values;

	public Condition()
	{
		this( new int[4] );
	}

	public Condition( int[] values )
	{
		this.values = values;
	}

	public int[] getValues()
	{
		return values;
	}

	public void setValues( int[] values )
	{
		this.values = values;
	}

	/**
	 * Ни одно значение не выбрано.
	 */
	public boolean isEmpty()
	{
		for( int value : values )
		{
			if( value != 0 )
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public Object clone()
	{
		return new Condition( values.clone() );
	}

	/**
	 * Например: "час = 8-19; день недели = 1-5".
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < values.length && i < TITLES.length; i++ )
		{
			if( values[i] == 0 )
			{
				continue;
			}
			if( result.length() > 0 )
			{
				result.append( "; " );
			}
			result.append( TITLES[i] ).append( " = " ).append( maskToString( values[i], MIN[i], MAX[i] ) );
		}
		return result.length() > 0 ? result.toString() : "всегда";
	}

	private static String maskToString( long mask, int min, int max )
	{
		StringBuilder result = new StringBuilder();
		int value = min;
		while( value <= max )
		{
			if( ( mask & ( 1L << ( value - min ) ) ) != 0 )
			{
				int end = value;
				while( end + 1 <= max && ( mask & ( 1L << ( end + 1 - min ) ) ) != 0 )
				{
					end++;
				}
				if( result.length() > 0 )
				{
					result.append( "," );
				}
				result.append( value );
				if( end > value )
				{
					result.append( "-" ).append( end );
				}
				value = end + 1;
			}
			else
			{
				value++;
			}
		}
		return result.toString();
	}
}
