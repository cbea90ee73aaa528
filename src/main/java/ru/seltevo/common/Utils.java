package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Idable;

/**
 * Общие вспомогательные методы: разбор чисел со значением по умолчанию, списки идентификаторов
 * вида "1,2,3", форматирование сумм, хеши, байты и hex, работа с потоками и классами.
 */
public class Utils
{
	/**
	 * Шестнадцатеричные цифры (верхний регистр).
	 */
	public static final char[] HEX = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Разделитель секрета и сообщения при подписи ответа сервера (см. CommonTransferManager.PART).
	 */
	public static final String PART = "sdlkfj9879fdgdf08098gdr09809g8d0fg09809d8fg0980d9f8g09809g809dfgsgsdfdsf98sd09f8sd0f8098sdf0";

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Возвращает строку без изменений.
	 */
	public static String swapWords( final String value )
	{
		return value;
	}

	// ------------------------------------------------------------------ строки

	public static boolean isEmptyString( final String value )
	{
		return value == null || value.length() == 0;
	}

	public static boolean notEmptyString( final String value )
	{
		return !isEmptyString( value );
	}

	/**
	 * null, пустая строка или только пробельные символы.
	 */
	public static boolean isBlankString( final String value )
	{
		return value == null || value.trim().length() == 0;
	}

	public static boolean notBlankString( final String value )
	{
		return !isBlankString( value );
	}

	/**
	 * @return value или "" для null
	 */
	public static String maskNull( final String value )
	{
		return value == null ? "" : value;
	}

	/**
	 * @return список или пустой список для null
	 */
	public static <T> List<T> maskNull( final List<T> value )
	{
		return value == null ? Collections.<T>emptyList() : value;
	}

	/**
	 * @return value или def для null
	 */
	public static String maskNull( final String value, final String def )
	{
		return value == null ? def : value;
	}

	/**
	 * @return value или BigDecimal.ZERO для null
	 */
	public static BigDecimal maskNull( final BigDecimal value )
	{
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * @return value или def, если value пуста или из пробелов
	 */
	public static String maskBlank( final String value, final String def )
	{
		return isBlankString( value ) ? def : value;
	}

	/**
	 * Строка value, повторённая count раз.
	 */
	public static String multiLetter( final String value, final int count )
	{
		return count <= 0 ? "" : value.repeat( count );
	}

	public static String escapeHTML( final String value )
	{
		if( value == null )
			return "";
		StringBuilder sb = new StringBuilder( value.length() + 16 );
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			switch( c )
			{
				case '&':
					sb.append( "&amp;" );
					break;
				case '<':
					sb.append( "&lt;" );
					break;
				case '>':
					sb.append( "&gt;" );
					break;
				case '"':
					sb.append( "&quot;" );
					break;
				case '\'':
					sb.append( "&#39;" );
					break;
				default:
					sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Маскирует цифры номера '*', оставляя первые first и последние last цифр; прочие символы не
	 * меняются.
	 */
	public static String maskPhoneNumber( final String phone, final int first, final int last )
	{
		if( phone == null )
			return null;
		int digits = 0;
		for( int i = 0; i < phone.length(); i++ )
			if( Character.isDigit( phone.charAt( i ) ) )
				digits++;
		StringBuilder sb = new StringBuilder( phone.length() );
		int index = 0;
		for( int i = 0; i < phone.length(); i++ )
		{
			char c = phone.charAt( i );
			if( Character.isDigit( c ) )
			{
				sb.append( index < first || index >= digits - last ? c : '*' );
				index++;
			}
			else
			{
				sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Маскирует имя почтового ящика, оставляя первый и последний символ: "ivanov@mail.ru" -
	 * "i****v@mail.ru". Домен не меняется.
	 */
	public static String maskEmail( final String email )
	{
		if( email == null )
			return null;
		int at = email.indexOf( '@' );
		String name = at < 0 ? email : email.substring( 0, at );
		String domain = at < 0 ? "" : email.substring( at );
		if( name.length() <= 2 )
			return "*".repeat( name.length() ) + domain;
		return name.charAt( 0 ) + "*".repeat( name.length() - 2 ) + name.charAt( name.length() - 1 ) + domain;
	}

	public static String randomAlphanumeric( final int length )
	{
		StringBuilder sb = new StringBuilder( length );
		for( int i = 0; i < length; i++ )
			sb.append( ALPHANUMERIC.charAt( random.nextInt( ALPHANUMERIC.length() ) ) );
		return sb.toString();
	}

	/**
	 * "1" для true, "0" для false.
	 */
	public static String booleanToStringInt( final boolean value )
	{
		return value ? "1" : "0";
	}

	/**
	 * Перекодирует строку, полученную из байт как ISO-8859-1, в кодировку charset. Строка с
	 * символами вне ISO-8859-1 или с байтами, недопустимыми для charset, возвращается без изменений.
	 */
	public static String charsetConvert( final String value, final String charset )
	{
		if( value == null )
			return null;
		for( int i = 0; i < value.length(); i++ )
			if( value.charAt( i ) > 0xFF )
				return value;
		try
		{
			return Charset.forName( charset ).newDecoder().onMalformedInput( CodingErrorAction.REPORT )
				.onUnmappableCharacter( CodingErrorAction.REPORT )
				.decode( ByteBuffer.wrap( value.getBytes( StandardCharsets.ISO_8859_1 ) ) ).toString();
		}
		catch( CharacterCodingException ex )
		{
			return value;
		}
	}

	/**
	 * Приводит путь к виду с разделителем '/'; null остаётся null.
	 */
	public static String checkPath( final String path )
	{
		return path == null ? null : path.trim().replace( '\\', '/' );
	}

	/**
	 * Записывает в текст конфигурации (строки key=value) значение параметра: строка параметра
	 * заменяется, а если её нет - добавляется в конец. Пустое значение или значение, равное
	 * значению по умолчанию, убирает строку параметра.
	 */
	public static String updateConfigParam( final String config, final String key, final String value, final String defaultValue )
	{
		List<String> lines = new ArrayList<String>();
		boolean remove = isEmptyString( value ) || value.equals( defaultValue );
		boolean found = false;
		for( String line : maskNull( config ).split( "\r?\n", -1 ) )
		{
			String trimmed = line.trim();
			int pos = trimmed.indexOf( '=' );
			if( !trimmed.startsWith( "#" ) && pos > 0 && trimmed.substring( 0, pos ).trim().equals( key ) )
			{
				if( !found && !remove )
					lines.add( key + "=" + value );
				found = true;
				continue;
			}
			lines.add( line );
		}
		// хвостовая пустая строка после последнего перевода строки
		while( lines.size() > 0 && lines.get( lines.size() - 1 ).length() == 0 )
			lines.remove( lines.size() - 1 );
		if( !found && !remove )
			lines.add( key + "=" + value );
		return String.join( "\n", lines );
	}

	/**
	 * Разбивает строку на пары: "0:a;1:b" с delim ";" и pairDelim ":" даёт [["0","a"],["1","b"]].
	 * Элементы без pairDelim пропускаются.
	 */
	public static List<String[]> stringToPairs( final String value, final String delim, final String pairDelim )
	{
		List<String[]> result = new ArrayList<String[]>();
		for( String token : toList( value, delim ) )
		{
			int pos = token.indexOf( pairDelim );
			if( pos < 0 )
				continue;
			result.add( new String[] { token.substring( 0, pos ).trim(), token.substring( pos + pairDelim.length() ).trim() } );
		}
		return result;
	}

	// ------------------------------------------------------------------ разбор чисел

	/**
	 * @return число или 0, если строка не разбирается
	 */
	public static int parseInt( final String value )
	{
		return parseInt( value, 0 );
	}

	/**
	 * @return число или def, если строка пуста или не разбирается
	 */
	public static int parseInt( final String value, final int def )
	{
		if( value == null )
			return def;
		try
		{
			return Integer.parseInt( value.trim() );
		}
		catch( NumberFormatException ex )
		{
			return def;
		}
	}

	/**
	 * Число из Number или из строкового представления объекта; 0, если не разбирается.
	 */
	public static int parseInt( final Object value )
	{
		if( value instanceof Number )
			return ((Number)value).intValue();
		return value == null ? 0 : parseInt( value.toString(), 0 );
	}

	public static Integer parseInteger( final String value, final Integer def )
	{
		if( value == null )
			return def;
		try
		{
			return Integer.valueOf( value.trim() );
		}
		catch( NumberFormatException ex )
		{
			return def;
		}
	}

	public static long parseLong( final String value )
	{
		return parseLong( value, 0L );
	}

	public static long parseLong( final String value, final long def )
	{
		if( value == null )
			return def;
		try
		{
			return Long.parseLong( value.trim() );
		}
		catch( NumberFormatException ex )
		{
			return def;
		}
	}

	public static float parseFloat( final String value, final float def )
	{
		if( value == null )
			return def;
		try
		{
			return Float.parseFloat( value.trim().replace( ',', '.' ) );
		}
		catch( NumberFormatException ex )
		{
			return def;
		}
	}

	public static double parseDouble( final String value, final double def )
	{
		if( value == null )
			return def;
		try
		{
			return Double.parseDouble( value.trim().replace( ',', '.' ) );
		}
		catch( NumberFormatException ex )
		{
			return def;
		}
	}

	/**
	 * Разбор суммы: пробелы (разделители разрядов) убираются, запятая считается десятичной
	 * точкой.
	 * 
	 * @return число или def, если строка пуста или не разбирается
	 */
	public static BigDecimal parseBigDecimal( final String value, final BigDecimal def )
	{
		if( value == null )
			return def;
		String s = value.replaceAll( "[\\s\\u00A0]", "" ).replace( ',', '.' );
		if( s.length() == 0 )
			return def;
		try
		{
			return new BigDecimal( s );
		}
		catch( NumberFormatException ex )
		{
			return def;
		}
	}

	public static boolean parseBoolean( final String value )
	{
		return parseBoolean( value, false );
	}

	/**
	 * Истина - 1, true, yes, on; ложь - 0, false, no, off (без учёта регистра); иначе def.
	 */
	public static boolean parseBoolean( final String value, final boolean def )
	{
		if( value == null )
			return def;
		switch( value.trim().toLowerCase() )
		{
			case "1":
			case "true":
			case "yes":
			case "on":
				return true;
			case "0":
			case "false":
			case "no":
			case "off":
				return false;
			default:
				return def;
		}
	}

	/**
	 * Приводит значение (строку, число или null) к типу параметра метода: примитивы, их обёртки,
	 * BigDecimal, String. null для примитива даёт 0/false.
	 */
	public static Object convert( final Object value, final Class<?> type )
	{
		if( type == String.class )
			return value == null ? null : value.toString();
		String s = value == null ? null : value.toString().trim();
		boolean empty = s == null || s.length() == 0;
		if( type == int.class || type == Integer.class )
			return empty ? (type.isPrimitive() ? Integer.valueOf( 0 ) : null) : Integer.valueOf( value instanceof Number ? ((Number)value).intValue() : parseInt( s, 0 ) );
		if( type == long.class || type == Long.class )
			return empty ? (type.isPrimitive() ? Long.valueOf( 0 ) : null) : Long.valueOf( value instanceof Number ? ((Number)value).longValue() : parseLong( s, 0 ) );
		if( type == short.class || type == Short.class )
			return empty ? (type.isPrimitive() ? Short.valueOf( (short)0 ) : null) : Short.valueOf( (short)parseInt( value ) );
		if( type == byte.class || type == Byte.class )
			return empty ? (type.isPrimitive() ? Byte.valueOf( (byte)0 ) : null) : Byte.valueOf( (byte)parseInt( value ) );
		if( type == double.class || type == Double.class )
			return empty ? (type.isPrimitive() ? Double.valueOf( 0 ) : null) : Double.valueOf( value instanceof Number ? ((Number)value).doubleValue() : parseDouble( s, 0 ) );
		if( type == float.class || type == Float.class )
			return empty ? (type.isPrimitive() ? Float.valueOf( 0 ) : null) : Float.valueOf( value instanceof Number ? ((Number)value).floatValue() : parseFloat( s, 0 ) );
		if( type == boolean.class || type == Boolean.class )
			return empty ? (type.isPrimitive() ? Boolean.FALSE : null) : Boolean.valueOf( parseBoolean( s, false ) );
		if( type == char.class || type == Character.class )
			return empty ? (type.isPrimitive() ? Character.valueOf( (char)0 ) : null) : Character.valueOf( s.charAt( 0 ) );
		if( type == BigDecimal.class )
			return empty ? null : (value instanceof BigDecimal ? value : parseBigDecimal( s, null ));
		return value;
	}

	// ------------------------------------------------------------------ списки

	public static boolean isEmptyCollection( final Collection<?> collection )
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean notEmptyCollection( final Collection<?> collection )
	{
		return !isEmptyCollection( collection );
	}

	/**
	 * Элементы через запятую: [1, 2, 3] - "1,2,3"; null даёт "".
	 */
	public static String toString( final Iterable<?> values )
	{
		return toString( values, "," );
	}

	public static String toString( final Iterable<?> values, final String delim )
	{
		if( values == null )
			return "";
		StringBuilder sb = new StringBuilder();
		for( Object value : values )
		{
			if( sb.length() > 0 )
				sb.append( delim );
			sb.append( value );
		}
		return sb.toString();
	}

	public static String toString( final Object[] values, final String delim )
	{
		if( values == null )
			return "";
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < values.length; i++ )
		{
			if( i > 0 )
				sb.append( delim );
			sb.append( values[i] );
		}
		return sb.toString();
	}

	/**
	 * Непустые элементы строки через запятую, без пробелов по краям: "a, b,,c" - [a, b, c].
	 */
	public static List<String> toList( final String value )
	{
		return toList( value, "," );
	}

	/**
	 * @param delim символы-разделители
	 */
	public static List<String> toList( final String value, final String delim )
	{
		List<String> result = new ArrayList<String>();
		if( value == null )
			return result;
		StringTokenizer st = new StringTokenizer( value, delim );
		while( st.hasMoreTokens() )
		{
			String token = st.nextToken().trim();
			if( token.length() > 0 )
				result.add( token );
		}
		return result;
	}

	public static Set<String> toSet( final String value )
	{
		return new LinkedHashSet<String>( toList( value ) );
	}

	/**
	 * Список чисел из строки вида "1,2,3" (разделители - запятая, точка с запятой, пробелы);
	 * элементы, не являющиеся числами, пропускаются. null даёт пустой список.
	 */
	public static List<Integer> toIntegerList( final String value )
	{
		List<Integer> result = new ArrayList<Integer>();
		for( String token : toList( value, ",; \t\r\n" ) )
		{
			try
			{
				result.add( Integer.valueOf( token ) );
			}
			catch( NumberFormatException ex )
			{
				// пропускаем
			}
		}
		return result;
	}

	/**
	 * Множество чисел из строки вида "1,2,3" в порядке записи (см. {@link #toIntegerList(String)}).
	 */
	public static Set<Integer> toIntegerSet( final String value )
	{
		return new LinkedHashSet<Integer>( toIntegerList( value ) );
	}

	public static int[] toIntArray( final String value )
	{
		List<Integer> list = toIntegerList( value );
		int[] result = new int[list.size()];
		for( int i = 0; i < result.length; i++ )
			result[i] = list.get( i );
		return result;
	}

	/**
	 * Множество идентификаторов объектов.
	 */
	public static Set<Integer> getIdSet( final Collection<? extends Idable> values )
	{
		Set<Integer> result = new LinkedHashSet<Integer>();
		if( values != null )
			for( Idable value : values )
				result.add( value.getId() );
		return result;
	}

	/**
	 * Битовая маска из списка номеров битов "0,3,5" (бит N - 1L &lt;&lt; N).
	 */
	public static long enumToMask( final String value )
	{
		long result = 0;
		for( Integer bit : toIntegerList( value ) )
			if( bit >= 0 && bit < 64 )
				result |= 1L << bit;
		return result;
	}

	/**
	 * Список номеров установленных битов маски через запятую (обратное {@link #enumToMask(String)}).
	 */
	public static String maskToEnum( final long mask )
	{
		StringBuilder sb = new StringBuilder();
		for( int bit = 0; bit < 64; bit++ )
		{
			if( (mask & (1L << bit)) != 0 )
			{
				if( sb.length() > 0 )
					sb.append( ',' );
				sb.append( bit );
			}
		}
		return sb.toString();
	}

	/**
	 * Значения битовой маски планировщика через запятую: бит N даёт N + base. Маска 0 (любое
	 * значение) даёт "*".
	 */
	public static String unpackValues( final long mask, final int base )
	{
		if( mask == 0 )
			return "*";
		StringBuilder sb = new StringBuilder();
		for( int bit = 0; bit < 64; bit++ )
		{
			if( (mask & (1L << bit)) != 0 )
			{
				if( sb.length() > 0 )
					sb.append( ',' );
				sb.append( bit + base );
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ форматирование

	private static DecimalFormat groupingFormat( final String pattern )
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator( ' ' );
		symbols.setDecimalSeparator( '.' );
		return new DecimalFormat( pattern, symbols );
	}

	/**
	 * Сумма с двумя знаками после точки: 1234.5 - "1234.50"; null - "0.00".
	 */
	public static String formatBigDecimalSumm( final BigDecimal value )
	{
		return formatBigDecimal( value, 2 );
	}

	/**
	 * Стоимость с двумя знаками после точки (как {@link #formatBigDecimalSumm(BigDecimal)}).
	 */
	public static String formatCost( final BigDecimal value )
	{
		return formatBigDecimal( value, 2 );
	}

	/**
	 * Число с scale знаками после точки (округление HALF_UP); null считается нулём.
	 */
	public static String formatBigDecimal( final BigDecimal value, final int scale )
	{
		return maskNull( value ).setScale( scale, RoundingMode.HALF_UP ).toPlainString();
	}

	/**
	 * Целое с пробелами между разрядами: 1234567 - "1 234 567".
	 */
	public static String formatInteger( final long value )
	{
		return groupingFormat( "#,##0" ).format( value );
	}

	/**
	 * Длительность в секундах в виде "H:mm:ss" (часы не ограничены сутками).
	 */
	public static String formatSessionTime( final long seconds )
	{
		long s = Math.abs( seconds );
		return (seconds < 0 ? "-" : "") + String.format( "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60 );
	}

	// ------------------------------------------------------------------ хеши и байты

	/**
	 * MD5 от строки в кодировке charset, hex в верхнем регистре.
	 */
	public static String getDigest( final String value, final String charset )
	{
		return getDigest( value, charset, "MD5" );
	}

	/**
	 * Хеш algorithm (MD5, SHA-256...) от строки в кодировке charset, hex в верхнем регистре;
	 * null (нет пароля, например при входе по одноразовому коду) даёт null.
	 */
	public static String getDigest( final String value, final String charset, final String algorithm )
	{
		if( value == null )
			return null;
		try
		{
			return bytesToHexString( getDigestBytes( value.getBytes( charset ), algorithm ) );
		}
		catch( UnsupportedEncodingException ex )
		{
			throw new IllegalArgumentException( ex );
		}
	}

	public static byte[] getDigestBytes( final byte[] data, final String algorithm )
	{
		try
		{
			return MessageDigest.getInstance( algorithm ).digest( data );
		}
		catch( NoSuchAlgorithmException ex )
		{
			throw new IllegalArgumentException( ex );
		}
	}

	/**
	 * Байты в hex, верхний регистр, без разделителей; null даёт "".
	 */
	public static String bytesToHexString( final byte[] bytes )
	{
		if( bytes == null )
			return "";
		char[] chars = new char[bytes.length * 2];
		for( int i = 0, j = 0; i < bytes.length; i++ )
		{
			int v = bytes[i] & 0xFF;
			chars[j++] = HEX[v >>> 4];
			chars[j++] = HEX[v & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Hex-строка в байты (регистр любой; пробелы, ':' и '-' между байтами допускаются).
	 */
	public static byte[] hexStringToBytes( final String value )
	{
		return stringToBytes( value == null ? null : value.replaceAll( "[\\s:\\-]", "" ), null );
	}

	/**
	 * Байты в hex нижнего регистра без разделителей.
	 */
	public static String bytesToString( final byte[] bytes )
	{
		return bytesToString( bytes, false, null );
	}

	/**
	 * Байты в hex.
	 * 
	 * @param upperCase цифры A-F в верхнем регистре
	 * @param delim разделитель между байтами или null
	 */
	public static String bytesToString( final byte[] bytes, final boolean upperCase, final String delim )
	{
		if( bytes == null )
			return "";
		StringBuilder sb = new StringBuilder( bytes.length * 3 );
		for( int i = 0; i < bytes.length; i++ )
		{
			if( i > 0 && delim != null )
				sb.append( delim );
			int v = bytes[i] & 0xFF;
			sb.append( HEX[v >>> 4] ).append( HEX[v & 0x0F] );
		}
		return upperCase ? sb.toString() : sb.toString().toLowerCase();
	}

	/**
	 * Hex-строка в байты (обратное {@link #bytesToString(byte[], boolean, String)}).
	 * 
	 * @param delim разделитель между байтами или null
	 * @throws IllegalArgumentException если строка - не hex
	 */
	public static byte[] stringToBytes( final String value, final String delim )
	{
		if( value == null )
			return null;
		String s = delim != null && delim.length() > 0 ? value.replace( delim, "" ) : value;
		s = s.trim();
		if( s.length() % 2 != 0 )
			s = "0" + s;
		byte[] result = new byte[s.length() / 2];
		for( int i = 0; i < result.length; i++ )
		{
			int hi = Character.digit( s.charAt( i * 2 ), 16 );
			int lo = Character.digit( s.charAt( i * 2 + 1 ), 16 );
			if( hi < 0 || lo < 0 )
				throw new IllegalArgumentException( "Not a hex string: " + value );
			result[i] = (byte)((hi << 4) | lo);
		}
		return result;
	}

	public static int unsignedByteToInt( final byte value )
	{
		return value & 0xFF;
	}

	public static long unsignedIntToLong( final int value )
	{
		return value & 0xFFFFFFFFL;
	}

	/**
	 * 4 байта числа, старший первым.
	 */
	public static byte[] convertIntToBytes( final int value )
	{
		return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value };
	}

	/**
	 * Число из байт, старший первым (обратное {@link #convertIntToBytes(int)}).
	 */
	public static int convertBytesToInt( final byte[] bytes )
	{
		return bytesToInt( bytes );
	}

	public static int bytesToInt( final byte[] bytes )
	{
		return bytes == null ? 0 : bytesToInt( bytes, 0, bytes.length );
	}

	/**
	 * Число из length байт начиная с offset, старший первым; лишние старшие байты отбрасываются.
	 */
	public static int bytesToInt( final byte[] bytes, final int offset, final int length )
	{
		int result = 0;
		for( int i = offset; i < offset + length; i++ )
			result = (result << 8) | (bytes[i] & 0xFF);
		return result;
	}

	public static long bytesToLong( final byte[] bytes )
	{
		long result = 0;
		if( bytes != null )
			for( byte b : bytes )
				result = (result << 8) | (b & 0xFF);
		return result;
	}

	/**
	 * Оставшиеся байты буфера (позиция буфера не меняется).
	 */
	public static byte[] byteBufferAsArray( final ByteBuffer buffer )
	{
		ByteBuffer bb = buffer.duplicate();
		byte[] result = new byte[bb.remaining()];
		bb.get( result );
		return result;
	}

	// ------------------------------------------------------------------ потоки

	/**
	 * Читает поток до конца (поток не закрывается, поэтому подходит для записи ZipInputStream).
	 */
	public static byte[] readByBlock( final InputStream is )
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		flush( is, out );
		return out.toByteArray();
	}

	/**
	 * Копирует поток is в os до конца is; потоки не закрываются.
	 */
	public static void flush( final InputStream is, final OutputStream os )
		throws IOException
	{
		byte[] buffer = new byte[8192];
		int read;
		while( (read = is.read( buffer )) != -1 )
			os.write( buffer, 0, read );
		os.flush();
	}

	// ------------------------------------------------------------------ XML

	/**
	 * Текст сообщения ответа: текстовое содержимое элемента data (корневого или //data); "" если
	 * его нет. По этому тексту сервер подписывает ответ, а клиент проверяет подпись.
	 */
	public static String getMessage( final Document doc )
	{
		if( doc == null || doc.getDocumentElement() == null )
			return "";
		Element data = doc.getDocumentElement();
		if( !"data".equals( data.getNodeName() ) )
		{
			NodeList list = doc.getElementsByTagName( "data" );
			if( list.getLength() == 0 )
				return "";
			data = (Element)list.item( 0 );
		}
		StringBuilder sb = new StringBuilder();
		NodeList children = data.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ )
		{
			Node node = children.item( i );
			if( node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE )
				sb.append( node.getNodeValue() );
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ классы

	/**
	 * Создаёт объект класса className через конструктор без параметров.
	 * 
	 * @param type тип, которому должен соответствовать класс
	 * @return объект или null, если класс не найден или не создаётся (например, абстрактный)
	 * @throws BGException если класс не соответствует type
	 */
	public static <T> T newInstance( final String className, final Class<T> type )
		throws BGException
	{
		try
		{
			Class<?> clazz = Class.forName( className, true, classLoader() );
			if( !type.isAssignableFrom( clazz ) )
				throw new BGException( "Класс " + className + " не является " + type.getName() );
			return type.cast( clazz.getDeclaredConstructor().newInstance() );
		}
		catch( BGException ex )
		{
			throw ex;
		}
		catch( Exception | LinkageError ex )
		{
			System.err.println( "Не удалось создать объект класса " + className + ": " + ex );
			return null;
		}
	}

	private static ClassLoader classLoader()
	{
		ClassLoader result = Thread.currentThread().getContextClassLoader();
		return result != null ? result : Utils.class.getClassLoader();
	}

	/**
	 * Классы верхнего уровня пакета (без подпакетов и вложенных классов), из каталогов и jar
	 * classpath. Классы, которые не загружаются, пропускаются.
	 */
	public static List<Class<?>> getClassList( final String packageName )
	{
		final ClassLoader loader = classLoader();
		final String path = packageName.replace( '.', '/' );
		final Map<String, Class<?>> result = new TreeMap<String, Class<?>>();
		try
		{
			Enumeration<URL> resources = loader.getResources( path );
			while( resources.hasMoreElements() )
			{
				URL url = resources.nextElement();
				for( String name : classNames( url, path ) )
				{
					if( result.containsKey( name ) )
						continue;
					try
					{
						result.put( name, Class.forName( packageName + "." + name, false, loader ) );
					}
					catch( Throwable ex )
					{
						// класс не загружается - пропускаем
					}
				}
			}
		}
		catch( IOException ex )
		{
			throw new IllegalStateException( "Can't list package " + packageName, ex );
		}
		return new ArrayList<Class<?>>( result.values() );
	}

	private static List<String> classNames( final URL url, final String path )
		throws IOException
	{
		List<String> result = new ArrayList<String>();
		if( "file".equals( url.getProtocol() ) )
		{
			File[] files = new File( URLDecoder.decode( url.getPath(), StandardCharsets.UTF_8 ) ).listFiles();
			if( files != null )
				for( File file : files )
					addClassName( result, file.getName() );
		}
		else
		{
			URLConnection connection = url.openConnection();
			if( connection instanceof JarURLConnection )
			{
				connection.setUseCaches( false );
				try( JarFile jar = ((JarURLConnection)connection).getJarFile() )
				{
					String prefix = path + "/";
					Enumeration<JarEntry> entries = jar.entries();
					while( entries.hasMoreElements() )
					{
						String name = entries.nextElement().getName();
						if( name.startsWith( prefix ) && name.indexOf( '/', prefix.length() ) < 0 )
							addClassName( result, name.substring( prefix.length() ) );
					}
				}
			}
		}
		return result;
	}

	private static void addClassName( final List<String> result, final String fileName )
	{
		if( fileName.endsWith( ".class" ) && fileName.indexOf( '$' ) < 0 && !fileName.equals( "package-info.class" ) )
			result.add( fileName.substring( 0, fileName.length() - ".class".length() ) );
	}

	// ------------------------------------------------------------------ система

	/**
	 * Память JVM: занято, всего выделено и максимум, в мегабайтах.
	 */
	public static String memoryStatus()
	{
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		return "Memory: used " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB, total " + rt.totalMemory() / mb + " MB, max "
			+ rt.maxMemory() / mb + " MB";
	}

	/**
	 * Память JVM "занято/выделено/максимум" в мегабайтах.
	 */
	public static String memoryStatusShort()
	{
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		return (rt.totalMemory() - rt.freeMemory()) / mb + "/" + rt.totalMemory() / mb + "/" + rt.maxMemory() / mb + " MB";
	}

	/**
	 * ОС и версия Java; full добавляет архитектуру, производителя и виртуальную машину.
	 */
	public static String getOsJavaVersion( final boolean full )
	{
		String result = System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + "; Java " + System.getProperty( "java.version" );
		if( full )
		{
			result += " (" + System.getProperty( "os.arch" ) + "; " + System.getProperty( "java.vendor" ) + "; " + System.getProperty( "java.vm.name" ) + " "
				+ System.getProperty( "java.vm.version" ) + ")";
		}
		return result;
	}

	/**
	 * Проверка окружения Java: версия не ниже 17.
	 * 
	 * @throws BGException с описанием несоответствий, по одному на строку
	 */
	public static void checkJava()
		throws BGException
	{
		StringBuilder sb = new StringBuilder();
		int version = Runtime.version().feature();
		if( version < 17 )
			sb.append( "Используется Java " ).append( System.getProperty( "java.version" ) ).append( ", требуется Java 17 или новее." );
		if( sb.length() > 0 )
			throw new BGException( sb.toString() );
	}

	/**
	 * Переменные окружения, по одной "имя=значение" на строку, по алфавиту.
	 */
	public static String getSystemVariables()
	{
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, String> e : new TreeMap<String, String>( System.getenv() ).entrySet() )
			sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
		return sb.toString();
	}

	/**
	 * Системные свойства Java, по одному "имя=значение" на строку, по алфавиту.
	 */
	public static String getJavaProperties()
	{
		StringBuilder sb = new StringBuilder();
		Map<String, String> props = new TreeMap<String, String>();
		for( String name : System.getProperties().stringPropertyNames() )
			props.put( name, System.getProperty( name ) );
		for( Map.Entry<String, String> e : props.entrySet() )
			sb.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
		return sb.toString();
	}

	/**
	 * Новогодний период: с 20 декабря по 10 января.
	 */
	public static boolean isNY()
	{
		Calendar now = new GregorianCalendar();
		int month = now.get( Calendar.MONTH );
		int day = now.get( Calendar.DAY_OF_MONTH );
		return (month == Calendar.DECEMBER && day >= 20) || (month == Calendar.JANUARY && day <= 10);
	}
}
