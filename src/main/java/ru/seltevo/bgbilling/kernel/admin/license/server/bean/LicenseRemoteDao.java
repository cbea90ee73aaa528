package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class LicenseRemoteDao
{
    private Setup setup;

    public LicenseRemoteDao()
    {
        setup = Setup.getSetup();
    }

    public List<LicenseData> list()
        throws Exception
    {
        final List<LicenseData> list = new ArrayList<>();
        final String name = setup.get( "license.contract.title", "" );
        if( Utils.notBlankString( name ) )
        {
            final HttpClient httpClient = HttpClient.newHttpClient();
            {
                final HttpRequest request = HttpRequest.newBuilder()
                    .uri( URI.create( setup.get( "license.server.url", "https://license.vendor.example/license" ) + "?action=list" ) )
                    .header( "name", name )
                    .header( "password", setup.get( "license.contract.password", "" ) )
                    .header( "copyId", setup.get( "license.product.id", "" ) )
                    .GET()
                    .build();

                final HttpResponse<Stream<String>> response = httpClient.send( request, HttpResponse.BodyHandlers.ofLines() );
                final int statusCode = response.statusCode();
                if( statusCode != 200 )
                {
                    String message = response.toString();
                    message += " -> " + response.headers().firstValue( "ErrorMessage" ).orElse( "" );
                    throw new BGException( message );
                }

                final DateFormat dateFormat = TimeUtils.getDateFormat( "dd.MM.yyyy HH:mm:ss" );
                response.body().forEach( line -> {
                    final String[] tokens = line.split( "\t" );
                    list.add( LicenseData.builder()
                        .setId( Utils.parseInt( tokens[ 0 ] ) )
                        .setCreateDate( TimeUtils.parseDate( tokens[ 1 ], dateFormat ) )
                        .setHash( tokens[ 2 ] )
                        .setCount( tokens.length > 3 ? Utils.parseInt( tokens[ 3 ] ) : 0 )
                        .setStorage( Storage.SERVER )
                        .build() );
                } );
            }
        }
        return list;
    }

    public String getLicenseText( int licenseId )
        throws Exception
    {
        final String name = setup.get( "license.contract.title", "" );
        if ( Utils.notBlankString( name ) )
        {
            final HttpClient httpClient = HttpClient.newHttpClient();
            {
                final HttpRequest request = HttpRequest.newBuilder()
                    .uri( URI.create( setup.get( "license.server.url", "https://license.vendor.example/license" ) + "?action=licenseText" ) )
                    .header( "name", name )
                    .header( "password", setup.get( "license.contract.password", "" ) )
                    .header( "copyId", setup.get( "license.product.id", "" ) )
                    .header( "licenseId", String.valueOf( licenseId ) )
                    .GET()
                    .build();

                return httpClient.send( request, HttpResponse.BodyHandlers.ofString() ).body();
            }
        }

        return "";
    }
}
