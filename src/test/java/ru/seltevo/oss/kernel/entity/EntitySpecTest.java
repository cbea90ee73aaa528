package ru.seltevo.oss.kernel.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceSpecDao;

/**
 * Entity specs: the attribute and attribute set screens (EntitySpecAttrPanel, EntitySpecPanel)
 * through EntityService.
 */
public class EntitySpecTest
	extends ServerTestBase
{
	private static EntityService service()
		throws Exception
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params ).getPort( EXECUTER_URL, EntityService.class, 0 );
	}

	private static int attr( EntityService service, String title, EntitySpecAttrType type )
		throws Exception
	{
		EntitySpecAttr attr = new EntitySpecAttr();
		attr.setTitle( title + System.nanoTime() );
		attr.setType( type.getCode() );
		attr.setComment( "" );
		return service.entitySpecAttrUpdate( attr );
	}

	@Test
	public void attributeSetKeepsItsAttributesAndGuardsThemFromDelete()
		throws Exception
	{
		EntityService service = service();
		int textId = attr( service, "Текст", EntitySpecAttrType.TEXT );
		int listId = attr( service, "Список", EntitySpecAttrType.LIST );
		int freeId = attr( service, "Свободный", EntitySpecAttrType.BOOLEAN );

		assertEquals( EntitySpecAttrType.LIST.getCode(), service.entitySpecAttrGet( listId ).getType() );
		assertTrue( service.entitySpecAttrListByType( EntitySpecAttrType.LIST.getCode() ).stream().anyMatch( a -> a.getId() == listId ) );

		int itemId = service.entitySpecAttrListItemUpdate( listId, new EntitySpecAttrListItem( 0, listId, "Первый" ) );
		assertEquals( Arrays.asList( "Первый" ),
			service.entitySpecAttrListItemList( listId ).stream().map( EntitySpecAttrListItem::getTitle ).collect( Collectors.toList() ) );

		// as the editor saves it: the selected attributes in their order
		EntitySpec spec = new EntitySpec();
		spec.setTitle( "Набор" + System.nanoTime() );
		spec.setComment( "" );
		spec.setEntityTitleMacros( "" );
		spec.setAttributeList( Arrays.asList( service.entitySpecAttrGet( listId ), service.entitySpecAttrGet( textId ) ) );
		int specId = service.entitySpecUpdate( spec );

		List<AbstractSpecAttr> attrs = service.entitySpecGet( specId ).getAttributeList();
		assertEquals( Arrays.asList( listId, textId ), attrs.stream().map( AbstractSpecAttr::getId ).collect( Collectors.toList() ) );
		assertTrue( service.entitySpecDtoList().stream().anyMatch( d -> d.getId() == specId ) );

		// an attribute of a set cannot be deleted; a free one can
		try
		{
			service.entitySpecAttrDelete( textId );
			fail( "an attribute of a set was deleted" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "атрибут привязан к сущности" ) );
		}
		service.entitySpecAttrDelete( freeId );
		assertNull( service.entitySpecAttrGet( freeId ) );

		service.entitySpecAttrListItemDelete( listId, itemId );
		assertTrue( service.entitySpecAttrListItemList( listId ).isEmpty() );
	}

	private static int rows( Connection con, String table, int entityId, int entitySpecAttrId )
		throws Exception
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + table + " WHERE entityId=? AND entitySpecAttrId=?" ) )
		{
			ps.setInt( 1, entityId );
			ps.setInt( 2, entitySpecAttrId );
			try( ResultSet rs = ps.executeQuery() )
			{
				rs.next();
				return rs.getInt( 1 );
			}
		}
	}

	@Test
	public void attributeValuesAreReplacedWhenTheEntityIsSavedAgain()
		throws Exception
	{
		EntityService service = service();
		int emailId = attr( service, "Почта", EntitySpecAttrType.EMAIL );
		int phoneId = attr( service, "Телефон", EntitySpecAttrType.PHONE );
		int multiListId = attr( service, "Мультисписок", EntitySpecAttrType.MULTILIST );
		int firstId = service.entitySpecAttrListItemUpdate( multiListId, new EntitySpecAttrListItem( 0, multiListId, "Первый" ) );
		int secondId = service.entitySpecAttrListItemUpdate( multiListId, new EntitySpecAttrListItem( 0, multiListId, "Второй" ) );

		ConnectionSet connectionSet = ConnectionSet.newInstance( Setup.getSetup(), true );
		try( ServiceSpecDao dao = new ServiceSpecDao( connectionSet.getConnection(), 0 ) )
		{
			ServiceSpec spec = new ServiceSpec();
			spec.setTitle( "Услуга" + System.nanoTime() );
			spec.setIdentifier( "" );
			Map<Integer, EntityAttr> attributes = new HashMap<>();
			attributes.put( emailId, new EntityAttrEmail( 0, emailId ).addContact( null, "office@example.com" ) );
			attributes.put( phoneId, new EntityAttrPhone( 0, phoneId ).addContact( "79001234567", "" ) );
			attributes.put( multiListId, new EntityAttrMultiList( 0, multiListId, Arrays.asList( new IdTitle( firstId, "Первый" ), new IdTitle( secondId, "Второй" ) ) ) );
			spec.setEntityAttributes( attributes );
			dao.update( spec );
			// saved once more with the same values, as after a change of the title
			spec.setTitle( spec.getTitle() + "." );
			dao.update( spec );

			Connection con = connectionSet.getConnection();
			assertEquals( 1, rows( con, "entity_attr_email", spec.getId(), emailId ) );
			assertEquals( 1, rows( con, "entity_attr_phone", spec.getId(), phoneId ) );
			assertEquals( 1, rows( con, "entity_attr_phone_item", spec.getId(), phoneId ) );
			assertEquals( 1, rows( con, "entity_attr_multilist", spec.getId(), multiListId ) );
			assertEquals( 2, rows( con, "entity_attr_multilist_item", spec.getId(), multiListId ) );
			dao.delete( spec.getId() );
		}
		finally
		{
			connectionSet.close();
		}
	}
}
