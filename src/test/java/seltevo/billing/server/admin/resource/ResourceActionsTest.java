package seltevo.billing.server.admin.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.XMLUtils;

/**
 * The IP and number resource screens (seltevo.billing.module.admin.resource: category tree,
 * IPResourceManager, NumberResourceManager, the select panels) send module "admin.resource" with the
 * id of the module whose tab opens them; here the dial-up module, mid 1.
 */
public class ResourceActionsTest
	extends ServerTestBase
{
	private static final int MID = 1;

	private static Request request( String action )
	{
		return action( "admin.resource", action ).setModuleId( MID );
	}

	private static String status( Document doc )
	{
		return doc.getDocumentElement().getAttribute( "status" );
	}

	private static void assertError( String text, Document doc )
	{
		assertEquals( "error", status( doc ) );
		assertTrue( doc.getDocumentElement().getTextContent(), doc.getDocumentElement().getTextContent().contains( text ) );
	}

	private static int count( Document doc, String expression )
	{
		int result = 0;
		for( Element element : XMLUtils.selectElements( doc, expression ) )
		{
			result += element != null ? 1 : 0;
		}
		return result;
	}

	/** The category tree: the id of the category with this title (CategoryEditor saves with id 0). */
	private static int newCategory( String prefix, String title )
		throws Exception
	{
		Document saved = send( request( prefix + "Update" ).setAttribute( "id", 0 ).setAttribute( "parent_id", 0 )
			.setAttribute( "title", title ).setAttribute( "comment", "" ) );
		assertTrue( !"error".equals( status( saved ) ) );
		Element item = XMLUtils.selectElement( send( request( prefix + "Table" ) ), "//item[@title='" + title + "']" );
		assertNotNull( "category not in the tree", item );
		return Integer.parseInt( item.getAttribute( "id" ) );
	}

	@Test
	public void ipRangesOfCategoryAreAddedListedAndChecked()
		throws Exception
	{
		int categoryId = newCategory( "IPResourceCategory", "IP" + System.nanoTime() );
		// a range no earlier run used: 10.<a>.<b>.0 - 10.<a>.<b>.15
		long n = System.nanoTime() % 65000;
		String net = "10." + ( 100 + n / 256 % 150 ) + "." + ( n % 256 ) + ".";
		Document added = send( request( "IPResourceAdd" ).setAttribute( "category_id", categoryId ).setAttribute( "date", "01.01.2026" )
			.setAttribute( "ip1", net + "0" ).setAttribute( "ip2", net + "15" ) );
		assertTrue( !"error".equals( status( added ) ) );

		// addresses of another range on the date, and a reversed range, are refused
		assertError( "уже существуют на указанную дату", send( request( "IPResourceAdd" ).setAttribute( "category_id", categoryId )
			.setAttribute( "date", "01.06.2026" ).setAttribute( "ip1", net + "10" ).setAttribute( "ip2", net + "20" ) ) );
		assertError( "Начальный адрес больше конечного", send( request( "IPResourceAdd" ).setAttribute( "category_id", categoryId )
			.setAttribute( "date", "01.06.2026" ).setAttribute( "ip1", net + "40" ).setAttribute( "ip2", net + "30" ) ) );

		Element row = XMLUtils.selectElement( send( request( "IPResourceTable" ).setAttribute( "category_id", categoryId )
			.setAttribute( "status", "free" ).setAttribute( "on_date", "01.02.2026" ) ), "//table/data/row" );
		assertNotNull( "free range not listed", row );
		assertEquals( net + "0", row.getAttribute( "ip1" ) );
		assertEquals( "16", row.getAttribute( "count" ) );
		String id = row.getAttribute( "id" );
		// before the range starts it is not free
		assertNull( XMLUtils.selectElement( send( request( "IPResourceTable" ).setAttribute( "category_id", categoryId )
			.setAttribute( "status", "free" ).setAttribute( "on_date", "01.12.2025" ) ), "//table/data/row" ) );
		assertError( "только на дату", send( request( "IPResourceTable" ).setAttribute( "category_id", categoryId ).setAttribute( "status", "free" ) ) );

		// the select panel lists it; the category with a range cannot be deleted
		assertNotNull( XMLUtils.selectElement( send( request( "FreeIPResourceList" ).setAttribute( "category_id", categoryId )
			.setAttribute( "date", "01.02.2026" ) ), "//list/item[@title='" + net + "0 - " + net + "15']" ) );
		assertError( "В категории есть ресурсы", send( request( "IPResourceCategoryDelete" ).setAttribute( "id", categoryId ) ) );

		assertTrue( !"error".equals( status( send( request( "IPResourceDelete" ).setAttribute( "id", id ) ) ) ) );
		assertTrue( !"error".equals( status( send( request( "IPResourceCategoryDelete" ).setAttribute( "id", categoryId ) ) ) ) );
	}

	@Test
	public void reservedNumberIsBusyAndCannotBeDeleted()
		throws Exception
	{
		int categoryId = newCategory( "NumberResourceCategory", "N" + System.nanoTime() );
		long first = 7_000_000_000L + System.nanoTime() % 1_000_000_000L;
		Document added = send( request( "NumberResourceAdd" ).setAttribute( "category_id", categoryId ).setAttribute( "date", "01.01.2026" )
			.setAttribute( "numbers", first + "-" + ( first + 2 ) ) );
		assertTrue( !"error".equals( status( added ) ) );
		assertError( "уже существует на указанную дату", send( request( "NumberResourceAdd" ).setAttribute( "category_id", categoryId )
			.setAttribute( "date", "01.06.2026" ).setAttribute( "numbers", String.valueOf( first + 1 ) ) ) );
		// an open-ended period from an earlier date would overlap the existing one
		assertError( "уже существует на указанную дату", send( request( "NumberResourceAdd" ).setAttribute( "category_id", categoryId )
			.setAttribute( "date", "01.12.2025" ).setAttribute( "numbers", String.valueOf( first + 1 ) ) ) );
		assertError( "Неверный номер или диапазон", send( request( "NumberResourceAdd" ).setAttribute( "category_id", categoryId )
			.setAttribute( "date", "01.06.2026" ).setAttribute( "numbers", first + "x" ) ) );

		Document all = send( request( "NumberResourceTable" ).setAttribute( "category_id", categoryId ).setAttribute( "status", "all" ) );
		assertEquals( 3, count( all, "//table/data/row" ) );
		int id = Integer.parseInt( XMLUtils.selectElement( all, "//row[@number='" + ( first + 1 ) + "']" ).getAttribute( "id" ) );

		// the reserve of NumberResourceManager's popup (NumberResourceService of the module)
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		NumberResourceService service = new WSClient( params ).getPort( EXECUTER_URL, NumberResourceService.class, MID );
		Calendar until = Calendar.getInstance();
		until.add( Calendar.MONTH, 1 );
		service.setReserveDate( id, until.getTime(), "резерв" );
		try
		{
			service.removeReserveDate( id + 1 );
			throw new AssertionError( "an unreserved number has no reserve to remove" );
		}
		catch( Exception e )
		{
			assertTrue( e.getMessage(), e.getMessage().contains( "Ресурс не зарезервирован" ) );
		}

		String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
		Document busy = send( request( "NumberResourceTable" ).setAttribute( "category_id", categoryId ).setAttribute( "status", "busy" )
			.setAttribute( "on_date", today ) );
		assertEquals( 1, count( busy, "//table/data/row" ) );
		assertEquals( "резерв", XMLUtils.selectElement( busy, "//row" ).getAttribute( "reserveComment" ) );
		Document free = send( request( "FreeNumberResourceList" ).setAttribute( "category_id", categoryId ).setAttribute( "date", today ) );
		assertNull( XMLUtils.selectElement( free, "//item[@id='" + ( first + 1 ) + "']" ) );
		assertNotNull( XMLUtils.selectElement( free, "//item[@id='" + first + "']" ) );

		assertError( "Ресурс был использован", send( request( "NumberResourceDelete" ).setAttribute( "id", id ) ) );
		service.removeReserveDate( id );
		assertEquals( 0, count( send( request( "NumberResourceTable" ).setAttribute( "category_id", categoryId )
			.setAttribute( "status", "busy" ).setAttribute( "on_date", today ) ), "//table/data/row" ) );
	}
}
