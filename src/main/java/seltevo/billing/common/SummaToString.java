package seltevo.billing.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Запись денежной суммы прописью, например "сто двадцать три рубля 45 копеек".
 */
public class SummaToString
{
	private static final String[] UNITS_M = { "", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" };
	private static final String[] UNITS_F = { "", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" };
	private static final String[] TEENS = { "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать",
		"шестнадцать", "семнадцать", "восемнадцать", "девятнадцать" };
	private static final String[] TENS = { "", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят",
		"восемьдесят", "девяносто" };
	private static final String[] HUNDREDS = { "", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот",
		"восемьсот", "девятьсот" };

	/** Разряды: форма для 1, 2-4, 5-0, женский род. */
	private static final String[][] ORDERS = {
		{ "рубль", "рубля", "рублей", "m" },
		{ "тысяча", "тысячи", "тысяч", "f" },
		{ "миллион", "миллиона", "миллионов", "m" },
		{ "миллиард", "миллиарда", "миллиардов", "m" },
		{ "триллион", "триллиона", "триллионов", "m" } };

	/**
	 * @param summa сумма (дробная часть через точку или запятую)
	 * @param firstUpperCase первую букву результата сделать заглавной
	 * @param hideZero для нулевой суммы вернуть пустую строку
	 * @return сумма прописью; для нечисловой строки - пустая строка
	 */
	public static String summaToString( String summa, boolean firstUpperCase, boolean hideZero )
	{
		if( summa == null )
		{
			return "";
		}
		BigDecimal value;
		try
		{
			value = new BigDecimal( summa.trim().replace( ',', '.' ).replace( " ", "" ) );
		}
		catch( NumberFormatException ex )
		{
			return "";
		}
		value = value.setScale( 2, RoundingMode.HALF_UP );
		if( hideZero && value.signum() == 0 )
		{
			return "";
		}

		StringBuilder sb = new StringBuilder();
		if( value.signum() < 0 )
		{
			sb.append( "минус " );
			value = value.negate();
		}

		long rubles = value.longValue();
		int kopecks = value.subtract( BigDecimal.valueOf( rubles ) ).movePointRight( 2 ).intValue();

		if( rubles == 0 )
		{
			sb.append( "ноль " ).append( ORDERS[0][2] );
		}
		else
		{
			StringBuilder words = new StringBuilder();
			long rest = rubles;
			int order = 0;
			while( rest > 0 && order < ORDERS.length )
			{
				int triad = (int)(rest % 1000);
				rest /= 1000;
				if( triad != 0 || order == 0 )
				{
					String part = triad( triad, "f".equals( ORDERS[order][3] ) );
					String name = order == 0 ? "" : ORDERS[order][form( triad )];
					String piece = (part + " " + name).trim();
					if( piece.length() > 0 )
					{
						words.insert( 0, piece + " " );
					}
				}
				order++;
			}
			sb.append( words.toString().trim() ).append( ' ' ).append( ORDERS[0][form( (int)(rubles % 1000) )] );
		}

		sb.append( ' ' ).append( kopecks < 10 ? "0" : "" ).append( kopecks ).append( ' ' );
		int k = kopecks % 100;
		if( k % 10 == 1 && k != 11 )
		{
			sb.append( "копейка" );
		}
		else if( k % 10 >= 2 && k % 10 <= 4 && (k < 12 || k > 14) )
		{
			sb.append( "копейки" );
		}
		else
		{
			sb.append( "копеек" );
		}

		String result = sb.toString();
		if( firstUpperCase && result.length() > 0 )
		{
			result = Character.toUpperCase( result.charAt( 0 ) ) + result.substring( 1 );
		}
		return result;
	}

	private static String triad( int n, boolean female )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( HUNDREDS[n / 100] );
		int t = n % 100;
		if( t >= 10 && t < 20 )
		{
			append( sb, TEENS[t - 10] );
		}
		else
		{
			append( sb, TENS[t / 10] );
			append( sb, (female ? UNITS_F : UNITS_M)[t % 10] );
		}
		return sb.toString();
	}

	private static void append( StringBuilder sb, String word )
	{
		if( word.length() > 0 )
		{
			if( sb.length() > 0 )
			{
				sb.append( ' ' );
			}
			sb.append( word );
		}
	}

	/**
	 * Индекс формы слова: 0 - для 1, 1 - для 2..4, 2 - для остальных.
	 */
	private static int form( int n )
	{
		int t = n % 100;
		if( t >= 11 && t <= 19 )
		{
			return 2;
		}
		switch( t % 10 )
		{
			case 1:
				return 0;
			case 2:
			case 3:
			case 4:
				return 1;
			default:
				return 2;
		}
	}
}
