package ru.seltevo.bgbilling.kernel.web;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Preferences;

/**
 * The web entry points of the test server (cabinet, web APIs) as a browser or an outside program
 * calls them. The settings they need are switched on as the administrator does it: a kernel
 * configuration made active through ConfigService; the one active before is restored afterwards.
 */
public abstract class WebTestBase
	extends ServerTestBase
{
	protected static final String BASE_URL = EXECUTER_URL.substring( 0, EXECUTER_URL.length() - "/executer".length() );
	protected static final String SUFFIX = Long.toString( System.nanoTime() % 1_000_000_000L, 36 );

	private static int configId;
	private static int previousConfigId;

	protected static <T> T port( Class<T> serviceClass )
	{
		Preferences params = new Preferences();
		params.set( "system.username", "admin" );
		params.set( "system.password", "admin" );
		return new WSClient( params, false ).getPort( EXECUTER_URL, serviceClass, 0 );
	}

	/** Makes the kernel configuration the active one plus the given lines active. */
	protected static void kernelConfig( String lines )
		throws Exception
	{
		ConfigService service = port( ConfigService.class );
		ConfigData active = service.moduleConfigActiveGet( 0 );
		previousConfigId = active != null ? active.getId() : 0;

		ConfigData data = new ConfigData();
		data.setModuleId( 0 );
		data.setTitle( "web test " + SUFFIX );
		data.setLastEdited( new Date() );
		data.setConfig( ( active != null && active.getConfig() != null ? active.getConfig() + "\n" : "" ) + lines );
		configId = service.moduleConfigUpdate( 0, data );
		service.moduleConfigActiveSet( 0, configId );
	}

	@AfterClass
	public static void restoreKernelConfig()
		throws Exception
	{
		if( configId > 0 )
		{
			ConfigService service = port( ConfigService.class );
			if( previousConfigId > 0 )
			{
				service.moduleConfigActiveSet( 0, previousConfigId );
			}
			service.moduleConfigDelete( 0, configId );
			configId = 0;
		}
	}

	/** The settings are reloaded on the event of the change: waits for it. */
	protected static void waitFor( BooleanSupplier condition )
		throws Exception
	{
		long end = System.currentTimeMillis() + 15_000;
		while( !condition.getAsBoolean() && System.currentTimeMillis() < end )
		{
			Thread.sleep( 100 );
		}
	}

	/** A contract made as the new-contract dialog makes it, with the web password set on its card. */
	protected static int newContract( String title, String password )
		throws Exception
	{
		ContractCreateData data = new ContractCreateData();
		data.setPatternId( 0 );
		data.setTitle( title );
		data.setDateFrom( new Date() );
		ContractService service = port( ContractService.class );
		int contractId = service.contractCreate( data );
		service.contractPasswordUpdate( contractId, password, false );
		return contractId;
	}

	/** A browser: keeps the session cookie, does not follow redirects. */
	protected static HttpClient browser()
	{
		return HttpClient.newBuilder().cookieHandler( new CookieManager() ).followRedirects( HttpClient.Redirect.NEVER ).build();
	}

	protected static HttpResponse<String> get( HttpClient client, String path, String... params )
		throws Exception
	{
		StringBuilder query = new StringBuilder();
		for( int i = 0; i + 1 < params.length; i += 2 )
		{
			query.append( query.length() == 0 ? "?" : "&" )
				.append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], StandardCharsets.UTF_8 ) );
		}
		HttpRequest request = HttpRequest.newBuilder( URI.create( BASE_URL + path + query ) ).GET().build();
		return client.send( request, HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
	}

	protected static HttpResponse<String> post( HttpClient client, String path, String body )
		throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder( URI.create( BASE_URL + path ) )
			.header( "Content-Type", "application/json; charset=UTF-8" )
			.POST( HttpRequest.BodyPublishers.ofString( body, StandardCharsets.UTF_8 ) ).build();
		return client.send( request, HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
	}
}
