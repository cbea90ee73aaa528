package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * The object directory (types, parameters) and the objects of a contract with their
 * parameter values, clone and delete; the server tables of the parameter directory and of an
 * object's statuses.
 */
public class ContractObjectTest
	extends ServerTestBase
{
	@Test
	public void objectOfContractKeepsParameterAndIsClonedWithIt()
		throws Exception
	{
		String title = "O" + System.nanoTime();
		int cid = ContractCardTest.newContract( title );
		ContractObjectService service = ContractPatternTest.port( ContractObjectService.class );

		int typeId = service.objectTypeUpdate( ObjectType.builder().setId( 0 ).setTitle( title ).setNameMakros( "" ).setComment( "" )
			.setModuleList( new ArrayList<>() ).build() );
		service.objectParamUpdate( ObjectParameterGroupAttr.builder().setId( 0 ).setTitle( title ).setType( 1 ).setComment( "" ).build() );
		int paramId = service.objectParamSearch().getList().stream().filter( p -> title.equals( p.getTitle() ) ).findFirst().get().getId();
		// the table of ObjectParamDirectory
		TableService tables = ContractPatternTest.port( TableService.class );
		BGUTableRowData param = tables.tableDataSourceGet( "kernel", 0, "DirectoryContractObjectAttr", null ).getRows().stream()
			.filter( r -> r.getId() == paramId ).findFirst().get();
		assertEquals( title, param.optValue( "title" ).get() );
		assertEquals( "Текст", param.optValue( "typeTitle" ).get() );
		service.updateLinkParameterWithObjectType( typeId, paramId, true );
		assertEquals( 1, service.objectTypeParameterList( typeId ).size() );

		int objectId = service.contractObjectUpdate( cid, ContractObject.builder().setId( 0 ).setContractId( cid ).setTitle( "flat" )
			.setDateFrom( new Date() ).setTypeId( typeId ).build() );
		assertEquals( "flat", service.contractObjectTable( cid, "", -1, new Page( 1, 25 ) ).getList().get( 0 ).getTitle() );

		// ObjectStatusEditor: a status of the object, then the table of the object's statuses
		ContractPatternTest.port( ContractStatusService.class ).changeContractStatus( new int[] { cid }, objectId, 0, new Date(), null, "object", true );
		BGUTableDataSource source = tables.tableDataSourceGet( "kernel", 0, "ContractObjectStatus",
			new BGUTableParams( cid ).addParam( "objectId", String.valueOf( objectId ) ).setPage( new Page( 1, 25 ) ) );
		assertEquals( 1, source.getPage().getRecordCount() );
		assertEquals( "object", source.getRows().get( 0 ).optValue( "comment" ).get() );

		service.objectParameterTextUpdate( cid, new EntityAttrText( objectId, paramId, "15" ) );
		assertEquals( "15", service.objectParameterGet( cid, objectId, paramId ).toString() );

		service.contractObjectClone( cid, objectId, true );
		List<ContractObject> objects = service.contractObjectList( cid );
		assertEquals( 2, objects.size() );
		int cloneId = objects.stream().filter( o -> o.getId() != objectId ).findFirst().get().getId();
		assertEquals( "15", service.objectParameterGet( cid, cloneId, paramId ).toString() );

		service.contractObjectDelete( cid, objectId );
		assertEquals( 1, service.contractObjectList( cid ).size() );
		assertNull( service.contractObjectGet( cid, objectId ) );
		assertTrue( service.objectTypeList( false ).stream().anyMatch( t -> t.getId() == typeId ) );
	}

	@Test
	public void endedObjectStatusGoesBackToContractStatusByStatusTask()
		throws Exception
	{
		String title = "S" + System.nanoTime();
		int cid = ContractCardTest.newContract( title );
		ContractObjectService service = ContractPatternTest.port( ContractObjectService.class );
		int typeId = service.objectTypeUpdate( ObjectType.builder().setId( 0 ).setTitle( title ).setNameMakros( "" ).setComment( "" )
			.setModuleList( new ArrayList<>() ).build() );
		int objectId = service.contractObjectUpdate( cid, ContractObject.builder().setId( 0 ).setContractId( cid ).setTitle( "flat" )
			.setDateFrom( new Date() ).setTypeId( typeId ).build() );
		Date today = new Date();
		ContractPatternTest.port( ContractStatusService.class ).changeContractStatus( new int[] { cid }, objectId, 4, today, today, "object", true );
		assertEquals( 4, service.contractObjectGet( cid, objectId ).getStatus() );

		// the scheduler's status task on the next day: the object follows the contract status (-1) again
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add( Calendar.DAY_OF_YEAR, 1 );
		new ContractStatusSetter().initTask( Setup.getSetup(), 0, "" ).setExecutingTime( tomorrow ).runLocal();
		assertEquals( -1, service.contractObjectGet( cid, objectId ).getStatus() );
	}

	@Test
	public void addressParameterKeepsTheCodeTheClientScreensUse()
		throws Exception
	{
		// ObjectParamDirectory offers "адрес" as 8; the search screen's object address filter reads pt="o8"
		String title = "A" + System.nanoTime();
		ContractObjectService service = ContractPatternTest.port( ContractObjectService.class );
		service.objectParamUpdate( ObjectParameterGroupAttr.builder().setId( 0 ).setTitle( title ).setType( 8 ).setComment( "" ).build() );
		ObjectParameterGroupAttr param = service.objectParamSearch().getList().stream().filter( p -> title.equals( p.getTitle() ) ).findFirst().get();
		assertEquals( 8, param.getType() );
		BGUTableRowData row = ContractPatternTest.port( TableService.class ).tableDataSourceGet( "kernel", 0, "DirectoryContractObjectAttr", null )
			.getRows().stream().filter( r -> r.getId() == param.getId() ).findFirst().get();
		assertEquals( "Адрес", row.optValue( "typeTitle" ).get() );
		assertEquals( title, XMLUtils.selectElement( send( transfer( "admin", "admin" ), action( "contract", "OpenContract" ) ),
			"//parameters[@pt='o8']/item[@id='" + param.getId() + "']" ).getAttribute( "title" ) );
	}
}
