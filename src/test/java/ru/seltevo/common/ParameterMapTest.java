package ru.seltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.junit.Test;

public class ParameterMapTest
{
	private static ParameterMap map( String... keyValues )
	{
		Map<String, String> data = new HashMap<String, String>();
		for( int i = 0; i < keyValues.length; i += 2 )
			data.put( keyValues[i], keyValues[i + 1] );
		return new ParameterMap.DefaultParameterMap( data );
	}

	@Test
	public void typedReadsFallBackToDefaultWhenMissingOrInvalid()
	{
		ParameterMap p = map( "i", " 42 ", "bad", "x", "l", "9000000000", "d", "1 234,50", "c", "yes" );
		assertEquals( 42, p.getInt( "i", 0 ) );
		assertEquals( 7, p.getInt( "bad", 7 ) );
		assertEquals( 7, p.getInt( "missing", 7 ) );
		assertEquals( 9000000000L, p.getLong( "l", 0 ) );
		assertEquals( 5L, p.getLong( "bad", 5 ) );
		assertEquals( new BigDecimal( "1234.50" ), p.getBigDecimal( "d", null ) );
		assertEquals( BigDecimal.ONE, p.getBigDecimal( "bad", BigDecimal.ONE ) );
		assertEquals( 'y', p.getChar( "c", 'n' ) );
		assertEquals( 'n', p.getChar( "missing", 'n' ) );
		assertEquals( "x", p.get( "bad" ) );
		assertNull( p.get( "missing" ) );
		assertEquals( "def", p.get( "missing", "def" ) );
	}

	@Test
	public void booleanAcceptsNumbersAndWords()
	{
		ParameterMap p = map( "a", "1", "b", "true", "c", "No", "d", "0", "e", "maybe" );
		assertTrue( p.getBoolean( "a", false ) );
		assertTrue( p.getBoolean( "b", false ) );
		assertFalse( p.getBoolean( "c", true ) );
		assertFalse( p.getBoolean( "d", true ) );
		assertTrue( p.getBoolean( "e", true ) );
		assertFalse( p.getBoolean( "missing", false ) );
	}

	@Test
	public void subStripsPrefixAndFilterKeepsIt()
	{
		ParameterMap p = map( "mq.url", "tcp://x", "mq.user", "u", "db.url", "jdbc" );
		ParameterMap sub = p.sub( "mq." );
		assertEquals( 2, sub.entrySet().size() );
		assertEquals( "tcp://x", sub.get( "url" ) );
		ParameterMap filtered = p.filter( "mq." );
		assertEquals( "u", filtered.get( "mq.user" ) );
		assertNull( filtered.get( "db.url" ) );
	}

	@Test
	public void subIndexedGroupsByNumberInOrder()
	{
		ParameterMap p = map( "attr.10.name", "ten", "attr.2.name", "two", "attr.2.type", "int", "attr.3", "plain", "attr.x.name", "skip" );
		SortedMap<Integer, ParameterMap> groups = p.subIndexed( "attr." );
		assertEquals( new ArrayList<Integer>( List.of( 2, 3, 10 ) ), new ArrayList<Integer>( groups.keySet() ) );
		assertEquals( "int", groups.get( 2 ).get( "type", null ) );
		assertEquals( "plain", groups.get( 3 ).get( "", null ) );
	}

	@Test
	public void subKeyedGroupsByFirstSegment()
	{
		ParameterMap p = map( "filetype.csv.name_pattern", ".*\\.csv", "filetype.csv.pattern", "1", "filetype.dbf.name_pattern", ".*\\.dbf",
			"attrs", "a" );
		Map<String, ParameterMap> groups = p.subKeyed( "filetype." );
		assertEquals( 2, groups.size() );
		assertEquals( "1", groups.get( "csv" ).get( "pattern" ) );
		Map<String, ParameterMap> byRealm = map( "attrs", "x", "vpn.attrs", "y" ).subKeyed( "" );
		assertEquals( "x", byRealm.get( "attrs" ).get( "" ) );
		assertEquals( "y", byRealm.get( "vpn" ).get( "attrs" ) );
	}

	@Test
	public void inheritLetsChildOverrideParent()
	{
		ParameterMap parent = map( "a", "1", "b", "2" );
		ParameterMap child = map( "b", "20", "c", "30" );
		ParameterMap result = parent.inherit( child );
		assertEquals( "1", result.get( "a" ) );
		assertEquals( "20", result.get( "b" ) );
		assertEquals( "30", result.get( "c" ) );
		assertEquals( "2", parent.get( "b" ) );
	}

	@Test
	public void subLinedReadsPairsInOrderWithDefault()
	{
		ParameterMap p = map( "status.list", "0:Активен; 2:Отключен" );
		List<String> keys = new ArrayList<String>();
		for( Map.Entry<String, String> e : p.subLined( "status.list", "" ).entrySet() )
			keys.add( e.getKey() + "=" + e.getValue() );
		assertEquals( List.of( "0=Активен", "2=Отключен" ), keys );
		assertEquals( "Закрыт", map().subLined( "status.list", "3:Закрыт" ).get( "3" ) );
	}
}
