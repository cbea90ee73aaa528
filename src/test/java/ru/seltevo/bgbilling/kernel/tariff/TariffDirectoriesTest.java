package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * The directories of the tariff editor: time types (TimeTypesEditor) and the payment and
 * charge types that PaymentTypesDirectory and the charge directory read.
 */
public class TariffDirectoriesTest
	extends TariffTestBase
{
	private static Element timeType( String title )
		throws Exception
	{
		Document doc = ok( action( "tariff", "TimeTypeList" ) );
		for( Element item : XMLUtils.selectElements( doc, "//list/item" ) )
		{
			if( title.equals( item.getAttribute( "title" ) ) )
				return item;
		}
		return null;
	}

	@Test
	public void timeTypeIsAddedEditedAndDeletedAsTheEditorDoes()
		throws Exception
	{
		String title = "day " + SUFFIX;
		// two periods joined by "#", as the editor joins them
		String data = "any-any>hour_1023%dayOfWeek_31#01.01.2026-31.12.2026>hour_0";
		ok( action( "tariff", "TimeTypeUpdate" ).setAttribute( "id", 0 ).setAttribute( "title", title ).setAttribute( "data", data ) );

		Element item = timeType( title );
		int id = Integer.parseInt( item.getAttribute( "id" ) );
		Document doc = ok( action( "tariff", "TimeTypeGet" ).setAttribute( "id", id ) );
		assertEquals( title, XMLUtils.selectText( doc, "//type/@title" ) );
		assertEquals( data, XMLUtils.selectText( doc, "//type/@data" ) );

		ok( action( "tariff", "TimeTypeUpdate" ).setAttribute( "id", id ).setAttribute( "title", title + "!" ).setAttribute( "data", "" ) );
		doc = ok( action( "tariff", "TimeTypeGet" ).setAttribute( "id", id ) );
		assertEquals( title + "!", XMLUtils.selectText( doc, "//type/@title" ) );
		assertEquals( "", XMLUtils.selectText( doc, "//type/@data" ) );

		ok( action( "tariff", "TimeTypeDelete" ).setAttribute( "id", id ) );
		assertNull( timeType( title + "!" ) );

		// the editor never asks for type 0; the action refuses it
		error( action( "tariff", "TimeTypeGet" ).setAttribute( "id", 0 ) );
	}

	@Test
	public void paymentAndChargeTypesAreListedForTheTariffDirectories()
		throws Exception
	{
		String payment = "cash " + SUFFIX;
		String charge = "fee " + SUFFIX;
		// as the contract directory editor adds them (mode 1 - payment types, 0 - charge types)
		ok( action( "admin", "UpdateDirectoryItem" ).setAttribute( "mode", 1 ).setAttribute( "id", "new" ).setAttribute( "uid", 0 )
			.setAttribute( "title", payment ).setAttribute( "edit", 1 ).setAttribute( "type", 0 ) );
		ok( action( "admin", "UpdateDirectoryItem" ).setAttribute( "mode", 0 ).setAttribute( "id", "new" ).setAttribute( "uid", 0 )
			.setAttribute( "title", charge ).setAttribute( "edit", 1 ).setAttribute( "type", 0 ) );

		// the request of PaymentTypesDirectory.loadDir
		Document doc = ok( action( "admin", "ListDirectory" ).setAttribute( "mode", "1" ).setAttribute( "dir", "unedit_contract_payment_types" ) );
		assertTrue( contains( doc, payment ) );
		assertTrue( !contains( doc, charge ) );

		doc = ok( action( "admin", "ListDirectory" ).setAttribute( "mode", "0" ) );
		assertTrue( contains( doc, charge ) );
	}

	private static boolean contains( Document doc, String title )
	{
		for( Element item : XMLUtils.selectElements( doc.getDocumentElement(), "/data/directory/item" ) )
		{
			if( title.equals( item.getAttribute( "title" ) ) && Integer.parseInt( item.getAttribute( "id" ) ) > 0 )
				return true;
		}
		return false;
	}
}
