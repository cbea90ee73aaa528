package ru.seltevo.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Набор строковых параметров "ключ=значение" (конфигурации, параметры событий и заданий) с
 * типизированным чтением и значениями по умолчанию.
 * <p>
 * Наследник задаёт {@link #get(String, String)} и {@link #entrySet()}; всё остальное строится на
 * них. Значение, которое не удаётся прочитать как нужный тип, заменяется значением по умолчанию.
 */
public abstract class ParameterMap
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return значение параметра или def, если параметра нет
	 */
	public abstract String get( String key, String def );

	public abstract Set<Map.Entry<String, String>> entrySet();

	/**
	 * @return значение параметра или null
	 */
	public String get( final String key )
	{
		return get( key, null );
	}

	public int getInt( final String key, final int def )
	{
		return Utils.parseInt( get( key, null ), def );
	}

	public long getLong( final String key, final long def )
	{
		return Utils.parseLong( get( key, null ), def );
	}

	public float getFloat( final String key, final float def )
	{
		return Utils.parseFloat( get( key, null ), def );
	}

	public double getDouble( final String key, final double def )
	{
		return Utils.parseDouble( get( key, null ), def );
	}

	public BigDecimal getBigDecimal( final String key, final BigDecimal def )
	{
		return Utils.parseBigDecimal( get( key, null ), def );
	}

	/**
	 * Истина - 1, true, yes, on; ложь - 0, false, no, off (без учёта регистра); иначе def.
	 */
	public boolean getBoolean( final String key, final boolean def )
	{
		return Utils.parseBoolean( get( key, null ), def );
	}

	/**
	 * @return первый символ значения или def, если значение пусто
	 */
	public char getChar( final String key, final char def )
	{
		String value = get( key, null );
		return value == null || value.length() == 0 ? def : value.charAt( 0 );
	}

	/**
	 * Параметры, ключи которых начинаются с prefix, с отброшенным префиксом: для prefix "a." ключ
	 * "a.b" становится "b".
	 */
	public ParameterMap sub( final String prefix )
	{
		Map<String, String> result = new HashMap<String, String>();
		for( Map.Entry<String, String> e : entrySet() )
		{
			String key = e.getKey();
			if( key.startsWith( prefix ) )
				result.put( key.substring( prefix.length() ), e.getValue() );
		}
		return new DefaultParameterMap( result );
	}

	/**
	 * Параметры, ключи которых начинаются с prefix, с полными ключами.
	 */
	public ParameterMap filter( final String prefix )
	{
		Map<String, String> result = new HashMap<String, String>();
		for( Map.Entry<String, String> e : entrySet() )
		{
			if( e.getKey().startsWith( prefix ) )
				result.put( e.getKey(), e.getValue() );
		}
		return new DefaultParameterMap( result );
	}

	/**
	 * Группы параметров вида prefix.&lt;N&gt;[.key]=value по числовому индексу N, упорядоченные по
	 * индексу. В группе ключи без "prefix.N."; значение "prefix.N" лежит под пустым ключом.
	 * Ключи, у которых после префикса не число, пропускаются.
	 */
	public SortedMap<Integer, ParameterMap> subIndexed( final String prefix )
	{
		SortedMap<Integer, ParameterMap> result = new TreeMap<Integer, ParameterMap>();
		for( Map.Entry<String, Map<String, String>> e : group( prefix ).entrySet() )
		{
			try
			{
				result.put( Integer.parseInt( e.getKey().trim() ), new DefaultParameterMap( e.getValue() ) );
			}
			catch( NumberFormatException ex )
			{
				// не индекс
			}
		}
		return result;
	}

	/**
	 * Группы параметров вида prefix.&lt;id&gt;[.key]=value по строковому id (до первой точки),
	 * упорядоченные по id. В группе ключи без "prefix.id."; значение "prefix.id" лежит под пустым
	 * ключом.
	 */
	public SortedMap<String, ParameterMap> subKeyed( final String prefix )
	{
		SortedMap<String, ParameterMap> result = new TreeMap<String, ParameterMap>();
		for( Map.Entry<String, Map<String, String>> e : group( prefix ).entrySet() )
		{
			result.put( e.getKey(), new DefaultParameterMap( e.getValue() ) );
		}
		return result;
	}

	private Map<String, Map<String, String>> group( final String prefix )
	{
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		for( Map.Entry<String, String> e : entrySet() )
		{
			String key = e.getKey();
			if( !key.startsWith( prefix ) )
				continue;
			String rest = key.substring( prefix.length() );
			int pos = rest.indexOf( '.' );
			String id = pos < 0 ? rest : rest.substring( 0, pos );
			String subKey = pos < 0 ? "" : rest.substring( pos + 1 );
			if( id.length() == 0 )
				continue;
			Map<String, String> map = result.get( id );
			if( map == null )
				result.put( id, map = new HashMap<String, String>() );
			map.put( subKey, e.getValue() );
		}
		return result;
	}

	/**
	 * Пары, записанные в одну строку параметра key: "k1:v1;k2:v2" (разделители пар - ';' или
	 * перевод строки), в порядке записи. Если параметра нет, разбирается def.
	 */
	public ParameterMap subLined( final String key, final String def )
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		StringTokenizer st = new StringTokenizer( Utils.maskNull( get( key, def ) ), ";\n" );
		while( st.hasMoreTokens() )
		{
			String token = st.nextToken().trim();
			int pos = token.indexOf( ':' );
			if( pos > 0 )
				result.put( token.substring( 0, pos ).trim(), token.substring( pos + 1 ).trim() );
		}
		return new DefaultParameterMap( result );
	}

	/**
	 * Параметры этого набора, поверх которых положены параметры child: значение из child важнее.
	 */
	public ParameterMap inherit( final ParameterMap child )
	{
		Map<String, String> result = new HashMap<String, String>();
		extract( result );
		if( child != null )
			child.extract( result );
		return new DefaultParameterMap( result );
	}

	/**
	 * Копирует все параметры в data.
	 */
	protected void extract( final Map<String, String> data )
	{
		for( Map.Entry<String, String> e : entrySet() )
			data.put( e.getKey(), e.getValue() );
	}

	/**
	 * @return параметры в виде Map (копия)
	 */
	public Map<String, String> getMap()
	{
		Map<String, String> result = new HashMap<String, String>();
		extract( result );
		return result;
	}

	@Override
	public String toString()
	{
		return String.valueOf( getMap() );
	}

	/**
	 * Набор параметров поверх готового Map (Map не копируется).
	 */
	public static class DefaultParameterMap
		extends ParameterMap
	{
		private static final long serialVersionUID = 1L;

		protected final Map<String, String> data;

		public DefaultParameterMap( final Map<String, String> data )
		{
			this.data = data;
		}

		@Override
		public String get( final String key, final String def )
		{
			String result = data.get( key );
			return result != null ? result : def;
		}

		@Override
		public Set<Map.Entry<String, String>> entrySet()
		{
			return data.entrySet();
		}

		@Override
		public Map<String, String> getMap()
		{
			return data;
		}
	}
}
