package ru.seltevo.bgbilling.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Разбор и проверка диапазонов префиксов номеров, например "8495, 8499, 7900-7999".
 * Элементы разделяются запятыми, точками с запятой или пробелами; элемент - префикс из цифр
 * или диапазон "от-до" из префиксов одинаковой длины.
 */
public class RangeParser
{
	/**
	 * Результат проверки: совпал ли префикс и его длина.
	 */
	public static class CheckResult
	{
		public final boolean result;
		public final int length;

		public CheckResult( boolean result, int length )
		{
			this.result = result;
			this.length = length;
		}
	}

	private static final CheckResult NOT_MATCHED = new CheckResult( false, 0 );

	private static class Range
	{
		final int length;
		final long from;
		final long to;

		Range( int length, long from, long to )
		{
			this.length = length;
			this.from = from;
			this.to = to;
		}
	}

	private final List<Range> ranges = new ArrayList<Range>();

	/**
	 * @throws IllegalArgumentException при неверной записи диапазонов
	 */
	public RangeParser( String text )
	{
		if( text == null )
		{
			return;
		}
		for( String item : text.trim().split( "[,;\\s]+" ) )
		{
			if( item.isEmpty() )
			{
				continue;
			}
			int dash = item.indexOf( '-' );
			String fromStr = dash < 0 ? item : item.substring( 0, dash ).trim();
			String toStr = dash < 0 ? item : item.substring( dash + 1 ).trim();
			if( !isDigits( fromStr ) || !isDigits( toStr ) )
			{
				throw new IllegalArgumentException( "Неверный префикс: \"" + item + "\"" );
			}
			if( fromStr.length() != toStr.length() )
			{
				throw new IllegalArgumentException( "Границы диапазона \"" + item + "\" должны быть одной длины" );
			}
			if( fromStr.length() > 18 )
			{
				throw new IllegalArgumentException( "Слишком длинный префикс: \"" + item + "\"" );
			}
			long from = Long.parseLong( fromStr );
			long to = Long.parseLong( toStr );
			if( from > to )
			{
				throw new IllegalArgumentException( "Начало диапазона \"" + item + "\" больше конца" );
			}
			ranges.add( new Range( fromStr.length(), from, to ) );
		}
	}

	private static boolean isDigits( String s )
	{
		if( s.isEmpty() )
		{
			return false;
		}
		for( int i = 0; i < s.length(); i++ )
		{
			if( !Character.isDigit( s.charAt( i ) ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Проверка начала номера; при нескольких совпадениях выбирается самый длинный префикс.
	 */
	public CheckResult checkPrefixWithResult( String phone )
	{
		if( phone == null )
		{
			return NOT_MATCHED;
		}
		int best = -1;
		for( Range range : ranges )
		{
			if( range.length > phone.length() || range.length <= best )
			{
				continue;
			}
			String prefix = phone.substring( 0, range.length );
			if( !isDigits( prefix ) )
			{
				continue;
			}
			long value = Long.parseLong( prefix );
			if( value >= range.from && value <= range.to )
			{
				best = range.length;
			}
		}
		return best >= 0 ? new CheckResult( true, best ) : NOT_MATCHED;
	}
}
