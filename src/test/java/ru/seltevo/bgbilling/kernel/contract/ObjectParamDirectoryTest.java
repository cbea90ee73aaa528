package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.model.Page;

/**
 * Job 10: Справочники объектов, "Параметры объектов" (ObjectParamDirectory): the table it loads
 * (data source DirectoryContractObjectAttr) lists the parameters its editor saves.
 */
public class ObjectParamDirectoryTest
	extends ServerTestBase
{
	@Test
	public void parameterTableListsWhatTheEditorSaves()
		throws Exception
	{
		String title = "P" + System.nanoTime();
		// ObjectParamEditor.doApply
		port( ContractObjectService.class ).objectParamUpdate( (ObjectParameterGroupAttr)ObjectParameterGroupAttr.builder().setId( 0 ).setTitle( title )
			.setType( 4 ).setComment( "цвет" ).setHistory( true ).build() );

		// BGDataSourceTableModel.loadData from the kernel context
		BGUTableRowData row = port( TableService.class ).tableDataSourceGet( "kernel", 0, "DirectoryContractObjectAttr",
			new BGUTableParams().setPage( new Page( 1, 25 ) ) ).getRows().stream()
			.filter( r -> title.equals( r.optValue( "title" ).orElse( null ) ) ).findFirst().get();
		assertEquals( "список", row.optValue( "typeTitle" ).get() );
		assertEquals( "4", row.optValue( "type" ).get() );
		assertEquals( "true", row.optValue( "history" ).get() );
		assertEquals( "цвет", row.optValue( "comment" ).get() );
		int id = Integer.parseInt( row.optValue( "id" ).get() );
		assertEquals( title, port( ContractObjectService.class ).objectParamGet( id ).getTitle() );
	}
}
