package ru.seltevo.bgbilling.kernel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.XMLUtils;

/**
 * The web APIs of outside programs. WebApiExecutor (/jsonWebApi, /xmlWebApi) with the
 * kernel WebApi methods, and the JSON calls of the SOAP services at /executer/json.
 */
public class WebApiTest
	extends WebTestBase
{
	private static final HttpClient CLIENT = browser();

	private static int statusWhileOff;
	private static String title;
	private static int contractId;

	@BeforeClass
	public static void switchApiOn()
		throws Exception
	{
		statusWhileOff = get( CLIENT, "/jsonWebApi/find", "user", "admin", "pswd", "admin", "title", "xx" ).statusCode();

		title = "WAPI-" + SUFFIX;
		contractId = newContract( title, "Webpas7" );

		kernelConfig( "web.api.enable=true" );
		waitFor( () -> {
			try
			{
				return get( CLIENT, "/jsonWebApi/find", "title", "xx" ).statusCode() == 200;
			}
			catch( Exception e )
			{
				return false;
			}
		} );
	}

	private static JSONObject json( String path, String... params )
		throws Exception
	{
		return new JSONObject( get( CLIENT, path, params ).body() );
	}

	@Test
	public void contractIsFoundByTitleOrIdInJsonAndXml()
		throws Exception
	{
		// web.api.enable=false of data/data.properties keeps the API closed
		assertEquals( 403, statusWhileOff );

		JSONObject reply = json( "/jsonWebApi/find", "user", "admin", "pswd", "admin", "title", title );
		assertEquals( reply.toString(), "Ok", reply.getString( "status" ) );
		JSONArray contracts = reply.getJSONArray( "contracts" );
		assertEquals( 1, contracts.length() );
		assertEquals( contractId, contracts.getJSONObject( 0 ).getInt( "id" ) );
		assertEquals( title, contracts.getJSONObject( 0 ).getString( "title" ) );

		String xml = get( CLIENT, "/xmlWebApi/find", "user", "admin", "pswd", "admin", "id", String.valueOf( contractId ) ).body();
		Document doc = XMLUtils.parseDocument( xml.getBytes( StandardCharsets.UTF_8 ) );
		assertEquals( "Ok", XMLUtils.selectText( doc, "/response/status" ) );
		// a list under "contracts" is written as "contract" items
		assertEquals( title, XMLUtils.selectText( doc, "/response/contracts/contract/title" ) );
		assertEquals( String.valueOf( contractId ), XMLUtils.selectText( doc, "/response/contracts/contract/id" ) );
	}

	@Test
	public void errorsCarryTheirCodes()
		throws Exception
	{
		JSONObject reply = json( "/jsonWebApi/find", "user", "admin", "pswd", "wrong", "title", SUFFIX );
		assertEquals( "Error", reply.getString( "status" ) );
		assertEquals( 1, reply.getInt( "errorCode" ) );
		assertTrue( reply.getString( "errorMessage" ), reply.getString( "errorMessage" ).contains( "Неверное имя пользователя или пароль" ) );
		assertTrue( reply.toString(), !reply.has( "contracts" ) );

		// a title shorter than 2 letters is refused
		assertEquals( 2, json( "/jsonWebApi/find", "user", "admin", "pswd", "admin", "title", "W" ).getInt( "errorCode" ) );
		assertEquals( 4, json( "/jsonWebApi/noSuchMethod" ).getInt( "errorCode" ) );
		assertEquals( 5, json( "/jsonWebApi/a/b/c" ).getInt( "errorCode" ) );
		reply = json( "/jsonWebApi/9999/list" );
		assertEquals( 6, reply.getInt( "errorCode" ) );
		assertEquals( "Модуль с кодом '9999' не найден", reply.getString( "errorMessage" ) );
	}

	@Test
	public void serviceIsCalledWithJsonAtExecuterJson()
		throws Exception
	{
		String path = "/executer/json/ru.seltevo.bgbilling.kernel.contract.api/ContractService";
		String call = "{\"method\":\"contractGet\",\"user\":{\"user\":\"admin\",\"pswd\":\"%s\"},\"params\":{\"contractId\":%d}}";

		JSONObject reply = new JSONObject( post( browser(), path, String.format( call, "admin", contractId ) ).body() );
		assertEquals( reply.toString(), "ok", reply.getString( "status" ) );
		JSONObject contract = reply.getJSONObject( "data" ).getJSONObject( "return" );
		assertEquals( title, contract.getString( "title" ) );
		assertEquals( contractId, contract.getInt( "id" ) );

		reply = new JSONObject( post( browser(), path, String.format( call, "wrong", contractId ) ).body() );
		assertEquals( "error", reply.getString( "status" ) );
		assertEquals( "Неверное имя пользователя или пароль", reply.getString( "message" ) );

		reply = new JSONObject( post( browser(), path, String.format( call.replace( "contractGet", "noSuchMethod" ), "admin", contractId ) ).body() );
		assertEquals( "error", reply.getString( "status" ) );
		assertTrue( reply.getString( "message" ), reply.getString( "message" ).contains( "noSuchMethod" ) );
	}
}
