package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

/**
 * Приведение регистра строк из ответов сервисов данных о юрлицах, которые отдают имена,
 * должности и адреса прописными буквами.
 */
public class CustomerParameterProviderUtils
{
    private CustomerParameterProviderUtils()
    {
    }

    /**
     * Каждое слово с заглавной буквы, остальные буквы строчные: "ИВАНОВ ИВАН" - "Иванов Иван".
     * null и пустая строка возвращаются как есть.
     */
    public static String capitalizeEachWord( String value )
    {
        if( value == null || value.isEmpty() )
        {
            return value;
        }
        StringBuilder result = new StringBuilder( value.length() );
        boolean wordStart = true;
        for( char c : value.toLowerCase().toCharArray() )
        {
            if( Character.isLetter( c ) )
            {
                result.append( wordStart ? Character.toUpperCase( c ) : c );
                wordStart = false;
            }
            else
            {
                result.append( c );
                // новое слово начинается после пробела, дефиса, точки и других не букв и не цифр
                wordStart = !Character.isDigit( c );
            }
        }
        return result.toString();
    }

    /**
     * Только первая буква строки заглавная, остальные строчные: "ГЕНЕРАЛЬНЫЙ ДИРЕКТОР" -
     * "Генеральный директор". null и пустая строка возвращаются как есть.
     */
    public static String capitalizeFirstWordOnly( String value )
    {
        if( value == null || value.isEmpty() )
        {
            return value;
        }
        String lower = value.toLowerCase();
        for( int i = 0; i < lower.length(); i++ )
        {
            if( Character.isLetter( lower.charAt( i ) ) )
            {
                return lower.substring( 0, i ) + Character.toUpperCase( lower.charAt( i ) ) + lower.substring( i + 1 );
            }
        }
        return lower;
    }
}
