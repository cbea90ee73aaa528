package ru.seltevo.bgbilling.kernel.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;
import stub.taxlookup.CompanyRegistry;
import stub.taxlookup.DaDataStub;
import stub.taxlookup.PbStub;

import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.bgbilling.kernel.contract.ContractPatternTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * "Заполнение параметров" by INN or OGRN (FillParametersByINNDialog) through both built-in
 * sources, against the stand-ins of the outside services started here on free ports and named by
 * the kernel settings dadata.url / dadata.api.key and pb.search.url / pb.company.url.
 */
public class CustomerLookupByTaxNumberTest
	extends ServerTestBase
{
	@Test
	public void companyIsFoundByInnAndOgrnInBothSources()
		throws Exception
	{
		long n = System.nanoTime() % 100000000L;
		String inn = String.format( "77%08d", n );
		String ogrn = String.format( "10277%08d", n );
		CompanyRegistry registry = new CompanyRegistry().add( new JSONObject()
			.put( "inn", inn ).put( "ogrn", ogrn ).put( "kpp", "770101001" )
			.put( "shortName", "ООО \"Тест " + n + "\"" ).put( "fullName", "Общество \"Тест " + n + "\"" )
			.put( "regDate", "15.03.2004" ).put( "address", "г. Москва, ул. Полевая, д. 1" ).put( "postIndex", "101000" )
			.put( "active", true ).put( "managerName", "Иванов Иван Иванович" ).put( "managerPost", "генеральный директор" ) );
		DaDataStub daData = new DaDataStub( 0, "key" + n, registry ).start();
		PbStub pb = new PbStub( 0, registry ).start();

		ConfigService configService = ContractPatternTest.port( ConfigService.class );
		ConfigData previous = configService.moduleConfigActiveGet( 0 );
		ConfigData data = new ConfigData();
		data.setModuleId( 0 );
		data.setTitle( "Поиск по ИНН " + n );
		data.setLastEdited( new Date() );
		data.setConfig( ( previous != null ? previous.getConfig() + "\n" : "" )
			+ "dadata.url=" + daData.getUrl() + "\ndadata.api.key=key" + n
			+ "\npb.search.url=" + pb.getSearchUrl() + "\npb.company.url=" + pb.getCompanyUrl() + "\n" );
		int configId = configService.moduleConfigUpdate( 0, data );
		try
		{
			configService.moduleConfigActiveSet( 0, configId );
			// the server reloads its settings on the config event
			long end = System.currentTimeMillis() + 15000;
			while( !pb.getSearchUrl().equals( Setup.getSetup().get( "pb.search.url", null ) ) && System.currentTimeMillis() < end )
			{
				Thread.sleep( 100 );
			}

			CustomerParameterProviderService service = ContractPatternTest.port( CustomerParameterProviderService.class );
			assertTrue( service.getParametersSearchImplementation().containsAll( List.of( "DaData", "ФНС. Прозрачный бизнес" ) ) );

			JSONObject byInn = new JSONObject( service.searchParameters( inn, "DaData" ) );
			assertEquals( "ООО \"Тест " + n + "\"", byInn.getString( "title" ) );
			assertEquals( ogrn, byInn.getString( "ogrn" ) );
			assertEquals( "Иванов Иван Иванович", byInn.getJSONObject( "supervisor" ).getString( "name" ) );
			assertTrue( byInn.getBoolean( "isActive" ) );
			assertTrue( byInn.has( "bgMapping" ) );

			JSONObject byOgrn = new JSONObject( service.searchParameters( ogrn, "ФНС. Прозрачный бизнес" ) );
			assertEquals( inn, byOgrn.getString( "inn" ) );
			assertEquals( "101000", byOgrn.getString( "postIndex" ) );
			assertEquals( "Генеральный директор", byOgrn.getJSONObject( "supervisor" ).getString( "position" ) );

			// an empty number (stopped by the dialog too) is refused by the service
			try
			{
				service.searchParameters( "", null );
				fail( "empty number was searched" );
			}
			catch( Exception expected )
			{
				assertTrue( expected.getMessage(), expected.getMessage().contains( "Не указаны ИНН или ОГРН" ) );
			}
		}
		finally
		{
			if( previous != null )
			{
				configService.moduleConfigActiveSet( 0, previous.getId() );
			}
			configService.moduleConfigDelete( 0, configId );
			daData.stop();
			pb.stop();
		}
	}
}
