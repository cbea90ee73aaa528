package seltevo.billing.server.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.ContractCardTest;
import ru.seltevo.common.XMLUtils;

/**
 * Logins of the dial-up module (module 1) as the contract card's ServicePropertiesPanel
 * makes them (UpdateLogin, GetLogin, UpdatePassword/PasswordLog of SPP_Password, IPAddressUpdate/IPAddress of
 * SPP_IPAddress), and as the card's
 * report lists them (GetLogins, LoginsAmount "Наработка", LoginSessions) through the module's login
 * manager and report utils.
 */
public class CallLoginTest
	extends ServerTestBase
{
	private static final int RND = ThreadLocalRandom.current().nextInt( 100_000, 1_000_000 );

	private static Request call( String action, int cid )
	{
		return action( "call", action ).setModuleId( 1 ).setContractId( cid );
	}

	private static int newLogin( int cid, String pswd, String alias )
		throws Exception
	{
		Document doc = ok( call( "UpdateLogin", cid ).setAttribute( "lid", 0 ).setAttribute( "password", pswd ).setAttribute( "alias", alias )
			.setAttribute( "date1", "01.01.2026" ).setAttribute( "date2", "" ) );
		return Integer.parseInt( doc.getDocumentElement().getAttribute( "id" ) );
	}

	@Test
	public void loginIsMadeWithPasswordAndAddressAndShownInListAndReport()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "L" + RND );
		String error = error( call( "UpdateLogin", cid ).setAttribute( "lid", 0 ).setAttribute( "alias", "" ).setAttribute( "date1", "01.01.2026" ) );
		assertTrue( error, error.contains( "Пароль не может быть пустым" ) );

		int lid = newLogin( cid, "Pas" + RND, "a" + RND );
		Element login = XMLUtils.selectElement( ok( call( "GetLogin", cid ).setAttribute( "lid", lid ) ), "/data/login" );
		assertEquals( "a" + RND, login.getAttribute( "alias" ) );
		assertEquals( "01.01.2026", login.getAttribute( "date1" ) );

		ok( call( "IPAddressUpdate", cid ).setAttribute( "lid", lid ).setAttribute( "values", "10.7.0.5:default:01.01.2026-null,10.7.0.6:default:01.02.2026-28.02.2026" ) );
		Document address = ok( call( "IPAddress", cid ).setAttribute( "lid", lid ) );
		assertEquals( "01.02.2026 - 28.02.2026", XMLUtils.selectElement( address, "//address/data/row[@ip='10.7.0.6']" ).getAttribute( "period" ) );
		assertNotNull( XMLUtils.selectElement( address, "//address/data/row[@ip='10.7.0.5'][@realm='default']" ) );

		ok( call( "UpdatePassword", cid ).setAttribute( "lid", lid ).setAttribute( "value", "New" + RND ) );
		assertEquals( "admin", XMLUtils.selectElement( ok( call( "PasswordLog", cid ).setAttribute( "lid", lid ) ), "//table/data/row" ).getAttribute( "f1" ).split( " " )[0] );

		String number = login.getAttribute( "login" );
		Element item = XMLUtils.selectElement( ok( call( "GetLogins", cid ) ), "//logins/item[@id='" + lid + "']" );
		assertEquals( number + "[ a" + RND + " ]", item.getAttribute( "title" ) );

		Request amount = call( "LoginsAmount", cid ).setAttribute( "contentType", "xml" ).setAttribute( "date1", "01.12.2026" ).setAttribute( "date2", "31.12.2026" );
		Element row = XMLUtils.selectElement( ok( amount ), "//table/data/row[@id='" + lid + "']" );
		assertEquals( number + "[ a" + RND + " ]", row.getAttribute( "f0" ) );
		assertEquals( "0", row.getAttribute( "f1" ) );
		ok( call( "LoginSessions", cid ).setAttribute( "contentType", "xml" ).setAttribute( "id", lid ).setAttribute( "date1", "01.12.2026" ).setAttribute( "date2", "31.12.2026" ) );
	}

	@Test
	public void nextLoginTakesNextNumberAndItsAliasMustBeFree()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "N" + RND );
		int first = newLogin( cid, "p1", "n" + RND );
		String error = error( call( "UpdateLogin", cid ).setAttribute( "lid", 0 ).setAttribute( "password", "p2" ).setAttribute( "alias", "N" + RND )
			.setAttribute( "date1", "01.06.2026" ) );
		assertTrue( error, error.contains( "Конфликт алиаса" ) );

		int second = newLogin( cid, "p2", "" );
		long firstNumber = Long.parseLong( XMLUtils.selectElement( ok( call( "GetLogin", cid ).setAttribute( "lid", first ) ), "/data/login" ).getAttribute( "login" ) );
		long secondNumber = Long.parseLong( XMLUtils.selectElement( ok( call( "GetLogin", cid ).setAttribute( "lid", second ) ), "/data/login" ).getAttribute( "login" ) );
		assertEquals( firstNumber + 1, secondNumber );
	}
}
