package ru.seltevo.bgbilling.kernel.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Preferences;

/**
 * Dynamic code saved from the client (DynamicCodeLibraryPanel) is compiled and run on the server.
 */
public class DynamicCodeServiceTest
	extends ServerTestBase
{
	private static DynamicCodeService service()
		throws Exception
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params ).getPort( EXECUTER_URL, DynamicCodeService.class, 0 );
	}

	@Test
	public void savedSourceCompilesAndRuns()
		throws Exception
	{
		DynamicCodeService service = service();
		String className = "test.dyn.Hello";
		service.updateSource( className, "package test.dyn;\n"
			+ "public class Hello\n{\n"
			+ "	public static void main( String[] args )\n	{\n"
			+ "		System.out.println( \"hello \" + args[0] );\n	}\n}\n" );

		assertTrue( service.isClassExists( className ) );
		assertTrue( service.getSource( className ).contains( "\"hello \"" ) );
		assertTrue( service.getDynamicClasses().stream().anyMatch( c -> className.equals( c.getClassName() ) ) );

		CompilationResult result = service.compile( className );
		assertTrue( String.valueOf( result.getErrors() ), result.getErrors().isEmpty() );

		List<RunMessage> messages = service.run( className, new String[] { "world" } );
		assertTrue( messages.stream().anyMatch( m -> m.getMessageType() == RunMessage.RunMessageType.OUT
			&& m.getMessage().trim().equals( "hello world" ) ) );
	}

	@Test
	public void compileErrorIsReportedAndBadNamesRefused()
		throws Exception
	{
		DynamicCodeService service = service();
		service.updateSource( "test.dyn.Broken", "package test.dyn;\npublic class Broken\n{\n	int x = \"text\";\n}\n" );

		List<CompilationMessage> errors = service.compile( "test.dyn.Broken" ).getErrors();
		assertEquals( 1, errors.size() );
		assertEquals( 4, errors.get( 0 ).getLine() );
		assertEquals( "test.dyn.Broken", errors.get( 0 ).getSource() );

		assertFalse( service.isClassExists( "test.dyn.NoSuchClass" ) );
		try
		{
			service.updateSource( "", "class X {}" );
			fail( "a class without a name was saved" );
		}
		catch( Exception expected )
		{
			assertTrue( expected.getMessage(), expected.getMessage().contains( "имя класса" ) );
		}
	}
}
