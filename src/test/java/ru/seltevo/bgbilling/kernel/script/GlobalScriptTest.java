package ru.seltevo.bgbilling.kernel.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;

/**
 * A global script (a dynamic class saved in GlobalScriptPanel) runs on request; its output, or the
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

	@Test
	public void scriptLibraryIsIncludedByAnOldGlobalScriptUntilDeleted()
		throws Exception
	{
		// ScriptLibraryTabPanel lists, shows and deletes libraries; the old global scripts (GlobalScripts) include them
		ScriptService libraries = port( ScriptService.class );
		ScriptLibrary lib = new ScriptLibrary();
		lib.setName( "" );
		lib.setTitle( "Библиотека" );
		lib.setScript( "String libHello( String who ) { return \"lib hello \" + who; }" );
		try
		{
			libraries.update( lib );
			fail( "a library without a name was saved" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "Поле 'Имя' не может быть пустым." ) );
		}
		lib.setName( "lib" + System.nanoTime() );
		libraries.update( lib );
		int libId = libraries.pureList().stream().filter( l -> lib.getName().equals( l.getName() ) ).findFirst().get().getId();
		assertEquals( lib.getScript(), libraries.getLibrary( libId ).getScript() );

		Document doc = ok( action( "script.global", "UpdateGlobalScript" ).setAttribute( "id", "new" ).setAttribute( "title", lib.getName() )
			.setAttribute( "code", "includeBGBS( \"bgbs://ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary/" + lib.getName() + "\" );\n"
				+ "print( libHello( \"world\" ) );" ) );
		String scriptId = XMLUtils.selectText( doc, "/data/revision/@id" );
		Request run = action( "script.global", "ExecuteScript" ).setAttribute( "id", scriptId ).setAttribute( "debug", true );
		String log = XMLUtils.selectText( ok( run ), "/data/@log" );
		assertTrue( log, log.contains( "OUT:\nlib hello world" ) );

		libraries.deleteLibrary( libId );
		assertTrue( libraries.pureList().stream().noneMatch( l -> l.getId() == libId ) );
		log = XMLUtils.selectText( ok( run ), "/data/@log" );
		assertTrue( log, log.contains( "Script library with name \"" + lib.getName() + "\" not found!" ) );
		ok( action( "script.global", "DeleteGlobalScript" ).setAttribute( "id", scriptId ) );
	}
}
