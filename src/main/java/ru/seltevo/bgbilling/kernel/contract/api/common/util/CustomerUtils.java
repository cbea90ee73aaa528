package ru.seltevo.bgbilling.kernel.contract.api.common.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.common.Utils;

/**
 * Вспомогательные функции для данных контрагента в JSON.
 */
public class CustomerUtils
{
	/**
	 * E-mail адреса из контактов контрагента (customer/contact/email[].value); пустые значения
	 * пропускаются.
	 */
	public static List<String> getContactEmails( JSONObject customer )
	{
		List<String> result = new ArrayList<>();
		if( customer == null )
		{
			return result;
		}

		JSONObject root = customer.optJSONObject( "customer" ) != null ? customer.optJSONObject( "customer" ) : customer;
		JSONObject contact = root.optJSONObject( "contact" );
		JSONArray emails = contact != null ? contact.optJSONArray( "email" ) : null;
		if( emails == null )
		{
			return result;
		}

		for( int i = 0; i < emails.length(); i++ )
		{
			JSONObject email = emails.optJSONObject( i );
			String value = email != null ? email.optString( "value" ) : emails.optString( i );
			if( Utils.notBlankString( value ) )
			{
				result.add( value );
			}
		}

		return result;
	}
}
