package ru.seltevo.common.util;

/**
 * Подготовка имен файлов для скачивания.
 */
public class FileDownload
{
	private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
		"r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya" };

	/**
	 * Имя файла латиницей: кириллица транслитерируется, пробелы и символы, недопустимые
	 * в именах файлов, заменяются на "_".
	 */
	public static String transliterationFileName( String name )
	{
		if( name == null )
		{
			return null;
		}
		StringBuilder sb = new StringBuilder( name.length() + 8 );
		for( int i = 0; i < name.length(); i++ )
		{
			char ch = name.charAt( i );
			char lower = Character.toLowerCase( ch );
			int index = CYRILLIC.indexOf( lower );
			if( index >= 0 )
			{
				String latin = LATIN[index];
				if( ch != lower && latin.length() > 0 )
				{
					latin = Character.toUpperCase( latin.charAt( 0 ) ) + latin.substring( 1 );
				}
				sb.append( latin );
			}
			else if( (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-'
				|| ch == '_' )
			{
				sb.append( ch );
			}
			else
			{
				sb.append( '_' );
			}
		}
		return sb.toString();
	}
}
