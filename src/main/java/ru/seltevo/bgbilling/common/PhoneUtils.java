package ru.seltevo.bgbilling.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Форматирование телефонных номеров по кодам из настройки "phones.formats".
 * Настройка - список кодов (городов, операторов) без кода страны через запятую,
 * точку с запятой или пробел, например "495, 499, 3412, 34345".
 * Номер из 11 цифр выводится как "+7 (495) 123-45-67": код выбирается самый длинный из
 * совпавших, без совпадения код считается трехзначным. Номера другой длины не меняются.
 */
public class PhoneUtils
{
	/**
	 * Коды из настройки, сгруппированные по длине (от длинных к коротким).
	 */
	public static Map<Integer, List<String>> prefixMap( String formats )
	{
		Map<Integer, List<String>> result = new TreeMap<Integer, List<String>>( ( a, b ) -> Integer.compare( b, a ) );
		if( formats == null )
		{
			return result;
		}
		for( String code : formats.trim().split( "[,;\\s]+" ) )
		{
			String digits = EntityAttrPhone.phoneUnformatted( code );
			if( digits.length() > 0 )
			{
				List<String> list = result.computeIfAbsent( digits.length(), k -> new ArrayList<String>() );
				if( !list.contains( digits ) )
				{
					list.add( digits );
				}
			}
		}
		return result;
	}

	/**
	 * Номер в формате по кодам из настройки formats.
	 */
	public static String phoneToFormat( String formats, String phone )
	{
		return phoneToFormat( prefixMap( formats ), phone );
	}

	/**
	 * Номер в формате по кодам, полученным {@link #prefixMap(String)}.
	 */
	public static String phoneToFormat( Map<Integer, List<String>> prefixes, String phone )
	{
		if( phone == null )
		{
			return null;
		}
		String digits = EntityAttrPhone.phoneUnformatted( phone );
		if( digits.length() != 11 )
		{
			return phone;
		}
		String number = digits.substring( 1 );
		int codeLength = 3;
		if( prefixes != null )
		{
			search:
			for( Map.Entry<Integer, List<String>> e : prefixes.entrySet() )
			{
				for( String code : e.getValue() )
				{
					if( code.length() < number.length() && number.startsWith( code ) )
					{
						codeLength = code.length();
						break search;
					}
				}
			}
		}
		String code = number.substring( 0, codeLength );
		String rest = number.substring( codeLength );
		return "+" + digits.charAt( 0 ) + " (" + code + ") " + group( rest );
	}

	/**
	 * Номер абонента группами: последние две пары цифр отделяются дефисами.
	 */
	private static String group( String rest )
	{
		if( rest.length() <= 4 )
		{
			return rest;
		}
		int head = rest.length() - 4;
		return rest.substring( 0, head ) + "-" + rest.substring( head, head + 2 ) + "-" + rest.substring( head + 2 );
	}

	/**
	 * Строка всех номеров параметра (отформатированных, с комментариями) через запятую.
	 */
	public static String getPhones( EntityAttrPhone attr, String formats )
	{
		StringBuilder result = new StringBuilder();
		if( attr == null || attr.getContactList() == null )
		{
			return result.toString();
		}
		Map<Integer, List<String>> prefixes = prefixMap( formats );
		for( EntityAttrPhone.PhoneContact contact : attr.getContactList() )
		{
			if( contact == null || contact.getPhone() == null )
			{
				continue;
			}
			if( result.length() > 0 )
			{
				result.append( ", " );
			}
			result.append( phoneToFormat( prefixes, contact.getPhone() ) );
			if( contact.getComment() != null && contact.getComment().length() > 0 )
			{
				result.append( " (" ).append( contact.getComment() ).append( ')' );
			}
		}
		return result.toString();
	}
}
