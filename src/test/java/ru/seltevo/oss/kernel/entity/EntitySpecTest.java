package ru.seltevo.oss.kernel.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.common.Preferences;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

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
}
