package ru.seltevo.bgbilling.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.client.runner.BGClientRunnerUtil;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.CommonTransferManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * The client's login against the real server, and the reply rules it rests on.
 */
public class ClientLoginTest
	extends ServerTestBase
{
	private static Document xml( String text )
	{
		return XMLUtils.parseDocument( text.getBytes( StandardCharsets.UTF_8 ) );
	}

	@Test
	public void clientLogsInAndGetsMenu()
		throws Exception
	{
		// as DBInfoManager.getMenu asks for the menu when it connects
		Document doc = CommonTransferManager.getDocument( action( "admin", "MenuAndToolBar" ), server( "admin", "admin" ) );

		assertTrue( ClientUtils.getStatus( null, doc ) );
		assertNotNull( XMLUtils.selectNode( doc, "//menuBar/menu/menuItem" ) );
		assertEquals( "1", XMLUtils.selectText( doc, "//data/@userId" ) );

		doc = CommonTransferManager.getDocument( action( "admin", "MenuAndToolBar" ), server( "admin", "wrong" ) );
		assertFalse( ClientUtils.getStatus( null, doc ) );
	}

	@Test
	public void signedReplyIsCheckedAgainstTheRequestSecret()
		throws Exception
	{
		// as TransferManager.getDocument signs each request with a new random value
		String secret = Utils.randomAlphanumeric( 24 );
		Request request = action( "admin", "MenuAndToolBar" );
		request.setAttribute( Utils.swapWords( "GBiBllniSgceert" ), secret );
		Document doc = CommonTransferManager.getDocument( request, server( "admin", "admin" ) );

		assertTrue( CommonTransferManager.checkAnswer( doc, secret ) );
		assertFalse( CommonTransferManager.checkAnswer( doc, Utils.randomAlphanumeric( 24 ) ) );

		// a changed message no longer matches the signature
		doc.getDocumentElement().appendChild( doc.createTextNode( "!" ) );
		assertFalse( CommonTransferManager.checkAnswer( doc, secret ) );

		// an unsigned reply and no reply are refused
		Document unsigned = CommonTransferManager.getDocument( action( "admin", "MenuAndToolBar" ), server( "admin", "admin" ) );
		assertFalse( CommonTransferManager.checkAnswer( unsigned, secret ) );
		assertFalse( CommonTransferManager.checkAnswer( null, secret ) );
	}

	@Test
	public void replyStatusRules()
		throws Exception
	{
		assertFalse( ClientUtils.checkStatus( null ) );
		// a reply without a status counts as ok
		assertTrue( ClientUtils.checkStatus( xml( "<data><menuBar/></data>" ) ) );

		Document error = xml( "<data status=\"error\">Неверное имя пользователя или пароль</data>" );
		assertFalse( ClientUtils.getStatus( null, error ) );
		// only an error that carries its text refuses the reply
		assertTrue( ClientUtils.getStatus( null, xml( "<data status=\"error\"/>" ) ) );
		// the error text goes to a dialog (headless here) and the reply is not taken
		assertFalse( ClientUtils.checkStatus( error ) );
	}

	@Test
	public void runnerLoginCheckAtClientUpdate()
		throws Exception
	{
		String url = EXECUTER_URL.substring( 0, EXECUTER_URL.length() - "/executer".length() ) + "/clientUpdate";

		// version 2 of the runner's check: the login in the Authorization header
		String[][] headers = { { "Authorization",
			"Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) } };
		List<String> lines = Arrays.asList( BGClientRunnerUtil.doRequest( url, headers, "POST", null, false ).split( "\n" ) );
		assertTrue( lines.toString(), lines.contains( "auth=Ok" ) );
		assertTrue( lines.toString(), lines.stream().anyMatch( line -> line.startsWith( "version=" ) ) );
		assertTrue( lines.toString(), lines.stream().anyMatch( line -> line.startsWith( "billing.version=" ) ) );

		// version 1: the login in the parameters; a refused login gets neither the version nor the libraries
		lines = Arrays.asList( BGClientRunnerUtil.doRequest( url, null, "POST", "userName=admin&userPassword=wrong", false ).split( "\n" ) );
		assertTrue( lines.toString(), lines.contains( "auth=Error" ) );
		assertFalse( lines.toString(), lines.stream().anyMatch( line -> line.startsWith( "version=" ) || line.startsWith( "lib=" ) ) );
	}

	@Test
	public void fileDownloadOfAnUnknownUserIsRefused()
		throws Exception
	{
		File file = File.createTempFile( "download", ".png" );
		try
		{
			transfer( "nosuchuser", "x" ).downloadFile( "kernel/0/downloadWebIconFile/x.png", 0, 0, file );
			fail( "no error for an unknown user, file holds " + file.length() + " bytes" );
		}
		catch( IOException e )
		{
			assertEquals( "Неверное имя пользователя или пароль", e.getMessage() );
		}
		finally
		{
			file.delete();
		}
	}
}
