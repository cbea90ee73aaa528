package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.common.model.IdTitle;

/**
 * The loader: ImportContractPanel sends the rows and its column map to
 * LoaderService.doUtil(LoaderImportContractUtil), which makes a contract of each row from the chosen
 * pattern.
 */
public class ContractImportTest
	extends ServerTestBase
{
	@Test
	public void importMakesContractOfEachRow()
		throws Exception
	{
		String title = "I" + System.nanoTime();
		int patternId = ContractPatternTest.newPattern( "pattern " + title, 0 );
		LoaderService loader = ContractPatternTest.port( LoaderService.class );
		assertTrue( loader.getContractPatternList().stream().anyMatch( p -> p.getId() == patternId ) );

		JSONObject config = new JSONObject()
			.put( "contractClear", new JSONObject().put( "value", false ) )
			.put( "contractPattern", new JSONObject().put( "contractPatternId", patternId ).put( "fieldContractPatternId", false ) )
			.put( "fieldSeparator", ";" )
			.put( "contractTitle", new JSONObject().put( "field", "title" ) )
			.put( "contractDate", new JSONObject().put( "field", "date" ).put( "fieldPattern", "dd.MM.yyyy" ) )
			.put( "contractParams", new JSONArray() );
		String rows = "title;date\n" + title + "a;01.12.2026\n" + title + "b;02.12.2026\n";
		String result = loader.doUtil( "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractUtil", rows, config.toString() );
		assertTrue( result, result.endsWith( "2" ) );

		List<IdTitle> made = ContractPatternTest.port( AdminService.class ).getContractEntries( title + "a\n" + title + "b", true );
		assertEquals( 2, made.size() );
		ContractService contracts = ContractPatternTest.port( ContractService.class );
		assertEquals( "02.12.2026", new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( contracts.contractGet( made.get( 1 ).getId() ).getDateFrom() ) );
	}

	@Test
	public void importTakesRowWithEmptyLastColumn()
		throws Exception
	{
		String title = "E" + System.nanoTime();
		int patternId = ContractPatternTest.newPattern( "pattern " + title, 0 );
		JSONObject config = new JSONObject()
			.put( "contractPattern", new JSONObject().put( "contractPatternId", patternId ).put( "fieldContractPatternId", false ) )
			.put( "fieldSeparator", ";" )
			.put( "contractTitle", new JSONObject().put( "field", "title" ) )
			.put( "contractDate", new JSONObject().put( "field", "date" ).put( "fieldPattern", "dd.MM.yyyy" ) )
			.put( "contractParams", new JSONArray() );
		// the row ends with the separator: its last column (comment) is empty
		String rows = "title;date;comment\n" + title + ";01.12.2026;\n";
		String result = ContractPatternTest.port( LoaderService.class ).doUtil( "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractUtil", rows, config.toString() );
		assertTrue( result, result.endsWith( "1" ) );
		assertEquals( 1, ContractPatternTest.port( AdminService.class ).getContractEntries( title, true ).size() );
	}
}
