package ru.seltevo.bgbilling.kernel.integration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.ContractPatternTest;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.common.model.Period;

/**
 * Job 12: the payment and charge register tabs (RegistryLoad): load patterns of the settings, the
 * registers of a period and the rows of a register. Loading itself needs a pattern in the settings.
 */
public class RegisterTest
	extends ServerTestBase
{
	@Test
	public void registerTabsListPatternsAndRegisters()
		throws Exception
	{
		IntegrationService service = ContractPatternTest.port( IntegrationService.class );
		Period period = new Period( new Date( System.currentTimeMillis() - 40L * 86400000 ), new Date() );
		for( int type : new int[] { 0, 1 } )
		{
			assertNotNull( service.getLoadPatternList( type ) );
			assertNotNull( service.searchRegistersRowList( type, period ).getList() );
		}
		try
		{
			service.registerItems( Integer.MAX_VALUE );
			fail( "rows of a missing register" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Реестр с данным кодом не найден" ) );
		}
	}
}
