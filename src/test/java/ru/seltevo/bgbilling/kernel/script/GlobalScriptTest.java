package ru.seltevo.bgbilling.kernel.script;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Period;

/**
 * Job 24: a global script (a dynamic class saved in GlobalScriptPanel) runs on request; its output, or the
 * error it throws, comes back in the run log.
 */
public class GlobalScriptTest
	extends ServerTestBase
{

	private static int save( GlobalScriptService service, String simpleName, String body )
		throws Exception
	{
		DynamicCodeService dynamic = port( DynamicCodeService.class );
		dynamic.updateSource( "test.gs." + simpleName, "package test.gs;\n"
			+ "import ru.seltevo.bgbilling.server.util.Setup;\n"
			+ "import ru.seltevo.common.sql.ConnectionSet;\n"
			+ "public class " + simpleName + " extends " + service.getSuperclassName() + "\n{\n"
			+ "	public void execute( Setup setup, ConnectionSet connectionSet ) throws Exception\n	{\n" + body + "\n	}\n}\n" );
		assertTrue( dynamic.compile( "test.gs." + simpleName ).getErrors().isEmpty() );

		String title = simpleName + "-" + System.nanoTime();
		GlobalScriptLink link = new GlobalScriptLink();
		link.setTitle( title );
		link.setClassName( "test.gs." + simpleName );
		service.updateGlobalScriptLink( link );
		return service.getGlobalScriptLinkList().stream().filter( l -> title.equals( l.getTitle() ) ).findFirst().get().getId();
	}

	@Test
	public void savedGlobalScriptRunsAndLogsOutputOrError()
		throws Exception
	{
		GlobalScriptService service = port( GlobalScriptService.class );

		int hello = save( service, "Hello", "		print( \"global hello\" );" );
		String log = service.executeGlobalScript( hello );
		assertTrue( log, log.contains( "OUT:\nglobal hello" ) );
		assertTrue( service.getScriptLogTitleList( new Period( new Date(), new Date() ) ).contains( service.getGlobalScriptLink( hello ).getTitle() ) );

		int failing = save( service, "Failing", "		throw new IllegalStateException( \"global failed\" );" );
		log = service.executeGlobalScript( failing );
		assertTrue( log, log.contains( "IllegalStateException: global failed" ) );

		service.deleteGlobalScriptLink( hello );
		service.deleteGlobalScriptLink( failing );
		try
		{
			service.executeGlobalScript( hello );
			fail( "a deleted global script ran" );
		}
		catch( Exception expected )
		{
		}
	}
}
