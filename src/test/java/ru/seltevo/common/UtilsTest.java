package ru.seltevo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class UtilsTest
{
	@Test
	public void parseNumbersWithDefaults()
	{
		assertEquals( 12, Utils.parseInt( " 12 " ) );
		assertEquals( 0, Utils.parseInt( "12a" ) );
		assertEquals( -1, Utils.parseInt( null, -1 ) );
		assertEquals( -1, Utils.parseInt( "", -1 ) );
		assertEquals( 5, Utils.parseInt( (Object)Long.valueOf( 5 ) ) );
		assertEquals( 3000000000L, Utils.parseLong( "3000000000", 0 ) );
		assertEquals( 7L, Utils.parseLong( "x", 7 ) );
		assertEquals( Integer.valueOf( 1 ), Utils.parseInteger( "z", 1 ) );
		assertEquals( new BigDecimal( "-1234.5" ), Utils.parseBigDecimal( "-1 234,5", null ) );
		assertNull( Utils.parseBigDecimal( "  ", null ) );
		assertEquals( 2.5f, Utils.parseFloat( "2,5", 0f ), 0f );
		assertTrue( Utils.parseBoolean( "1" ) );
		assertFalse( Utils.parseBoolean( "abc" ) );
		assertTrue( Utils.parseBoolean( "abc", true ) );
	}

	@Test
	public void blankAndEmptyChecks()
	{
		assertTrue( Utils.isBlankString( " \t" ) );
		assertFalse( Utils.isEmptyString( " " ) );
		assertTrue( Utils.isEmptyString( null ) );
		assertTrue( Utils.notBlankString( "a" ) );
		assertEquals( "", Utils.maskNull( (String)null ) );
		assertEquals( BigDecimal.ZERO, Utils.maskNull( (BigDecimal)null ) );
		assertEquals( "def", Utils.maskBlank( " ", "def" ) );
		assertTrue( Utils.isEmptyCollection( null ) );
		assertTrue( Utils.notEmptyCollection( List.of( 1 ) ) );
	}

	@Test
	public void idListsFromTextAndBack()
	{
		assertEquals( Arrays.asList( 1, 2, 3, -4 ), Utils.toIntegerList( "1, 2;3,,x,-4" ) );
		assertEquals( Collections.emptyList(), Utils.toIntegerList( null ) );
		Set<Integer> set = Utils.toIntegerSet( "3,1,3" );
		assertEquals( Arrays.asList( 3, 1 ), List.copyOf( set ) );
		assertArrayEquals( new int[] { 5, 6 }, Utils.toIntArray( "5,6" ) );
		assertEquals( Arrays.asList( "a", "b c" ), Utils.toList( " a ,, b c " ) );
		assertEquals( Arrays.asList( "x", "y" ), Utils.toList( "x\ny", "\n" ) );
		assertEquals( "1,2,3", Utils.toString( Arrays.asList( 1, 2, 3 ) ) );
		assertEquals( "a; b", Utils.toString( Arrays.asList( "a", "b" ), "; " ) );
		assertEquals( "", Utils.toString( (List<?>)null ) );
		assertEquals( "p, q", Utils.toString( new String[] { "p", "q" }, ", " ) );
	}

	@Test
	public void bitMasks()
	{
		assertEquals( 0b101001L, Utils.enumToMask( "0,3,5" ) );
		assertEquals( "0,3,5", Utils.maskToEnum( 0b101001L ) );
		assertEquals( "1,4", Utils.unpackValues( 0b1001L, 1 ) );
		assertEquals( "*", Utils.unpackValues( 0, 1 ) );
	}

	@Test
	public void digestsAreUpperCaseHex()
	{
		assertEquals( "900150983CD24FB0D6963F7D28E17F72", Utils.getDigest( "abc", "UTF-8" ) );
		assertEquals( "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Utils.getDigest( "abc", "UTF-8", "SHA-256" ) );
		// cp1251 и UTF-8 дают разные байты кириллицы
		assertFalse( Utils.getDigest( "я", "cp1251" ).equals( Utils.getDigest( "я", "UTF-8" ) ) );
	}

	@Test
	public void hexAndBytes()
	{
		byte[] bytes = { 0x00, 0x1F, (byte)0xAB, (byte)0xFF };
		assertEquals( "001FABFF", Utils.bytesToHexString( bytes ) );
		assertArrayEquals( bytes, Utils.hexStringToBytes( "00:1f:ab:ff" ) );
		assertEquals( "00-1f-ab-ff", Utils.bytesToString( bytes, false, "-" ) );
		assertArrayEquals( bytes, Utils.stringToBytes( "001fabff", null ) );
		assertArrayEquals( new byte[] { 1, 2, 3, 4 }, Utils.convertIntToBytes( 0x01020304 ) );
		assertEquals( 0x01020304, Utils.convertBytesToInt( new byte[] { 1, 2, 3, 4 } ) );
		assertEquals( 0xC0A80001L, Utils.unsignedIntToLong( Utils.bytesToInt( new byte[] { (byte)192, (byte)168, 0, 1 } ) ) );
	}

	@Test
	public void formatting()
	{
		assertEquals( "1234.50", Utils.formatBigDecimalSumm( new BigDecimal( "1234.5" ) ) );
		assertEquals( "0.00", Utils.formatBigDecimalSumm( null ) );
		assertEquals( "2.67", Utils.formatBigDecimal( new BigDecimal( "2.665" ), 2 ) );
		assertEquals( "1 234 567", Utils.formatInteger( 1234567 ) );
		assertEquals( "26:01:05", Utils.formatSessionTime( 26 * 3600 + 65 ) );
	}

	@Test
	public void masksKeepEdgesOfPhoneAndEmail()
	{
		assertEquals( "+7 912 ***-**-67", Utils.maskPhoneNumber( "+7 912 345-67-67", 4, 2 ) );
		assertEquals( "i****v@mail.ru", Utils.maskEmail( "ivanov@mail.ru" ) );
	}

	@Test
	public void messageIsTextOfDataElement()
		throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse( new ByteArrayInputStream( "<data status=\"error\">Ошибка<x/> доступа</data>".getBytes( "UTF-8" ) ) );
		assertEquals( "Ошибка доступа", Utils.getMessage( doc ) );
	}

	@Test
	public void swapWordsReturnsArgument()
	{
		assertEquals( "esrcte", Utils.swapWords( "esrcte" ) );
	}

	@Test
	public void pairsAndConfigUpdate()
	{
		List<String[]> pairs = Utils.stringToPairs( "0:Активен;1:В отключении", ";", ":" );
		assertEquals( 2, pairs.size() );
		assertArrayEquals( new String[] { "1", "В отключении" }, pairs.get( 1 ) );
		assertEquals( "a=1\nb=5", Utils.updateConfigParam( "a=1\nb=2\n", "b", "5", "" ) );
		assertEquals( "a=1\nc=3", Utils.updateConfigParam( "a=1", "c", "3", "" ) );
	}
}
