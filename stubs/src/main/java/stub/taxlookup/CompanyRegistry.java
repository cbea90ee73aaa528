/*
 * Stand-in for the outside company registries that the customer lookup by tax number (INN/OGRN)
 * asks: the data that the two lookup stand-ins in this package (DaDataStub, PbStub) answer from.
 * Own code written from the callers (CustomerParameterProviderDaData, CustomerParameterProviderPB).
 */
package stub.taxlookup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Companies by tax number, held in memory; filled from a JSON file (an array of objects) and/or by
 * {@link #add}. Fields of a company: inn, ogrn, kpp, shortName, fullName, regDate (dd.MM.yyyy),
 * address, postIndex, active (boolean), managerName, managerPost.
 */
public class CompanyRegistry
{
	private final List<JSONObject> companies = new CopyOnWriteArrayList<>();

	public static CompanyRegistry load( Path file )
		throws IOException
	{
		CompanyRegistry registry = new CompanyRegistry();
		JSONArray array = new JSONArray( Files.readString( file, StandardCharsets.UTF_8 ) );
		for( int i = 0; i < array.length(); i++ )
		{
			registry.add( array.getJSONObject( i ) );
		}
		return registry;
	}

	public CompanyRegistry add( JSONObject company )
	{
		if( company.optString( "inn" ).isEmpty() && company.optString( "ogrn" ).isEmpty() )
		{
			throw new IllegalArgumentException( "company without inn and ogrn: " + company );
		}
		companies.add( company );
		return this;
	}

	/**
	 * Companies whose INN or OGRN starts with the query (digits), or whose name holds it (text).
	 */
	public List<JSONObject> find( String query )
	{
		List<JSONObject> result = new ArrayList<>();
		String q = query == null ? "" : query.trim();
		if( q.isEmpty() )
		{
			return result;
		}
		boolean digits = q.chars().allMatch( Character::isDigit );
		String text = q.toLowerCase( Locale.ROOT );
		for( JSONObject company : companies )
		{
			boolean match = digits
				? company.optString( "inn" ).startsWith( q ) || company.optString( "ogrn" ).startsWith( q )
				: company.optString( "shortName" ).toLowerCase( Locale.ROOT ).contains( text )
					|| company.optString( "fullName" ).toLowerCase( Locale.ROOT ).contains( text );
			if( match )
			{
				result.add( company );
			}
		}
		// an exact tax number goes first
		result.sort( ( a, b ) -> Boolean.compare( !exact( a, q ), !exact( b, q ) ) );
		return result;
	}

	private static boolean exact( JSONObject company, String q )
	{
		return q.equals( company.optString( "inn" ) ) || q.equals( company.optString( "ogrn" ) );
	}
}
