package ru.seltevo.bgbilling.client.common.pattern.editors;

import java.util.regex.Pattern;

/**
 * Редактор параметра-перечня: значения через запятую, диапазоны через дефис (например, 1,2,5-7).
 */
public class ConfigDynamicEditor extends ConfigTextEditor
{
    public ConfigDynamicEditor()
    {
        super( ConfigDynamicEditor::checkValue );
    }

    /**
     * Проверить перечень: значения через запятую, пустая строка - пустой перечень.
     *
     * @param valueStr значение
     * @param valid регулярное выражение одного значения (пустое - любое)
     */
    public static boolean checkValue( final String valueStr, final String valid )
    {
        String[] values = parseValues( valueStr );
        if( values == null )
        {
            return false;
        }
        for( String value : values )
        {
            if( !matchesValid( value, valid ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Значения перечня: через запятую, диапазон целых "a-b" раскрывается в значения a..b.
     *
     * @return значения или null, если перечень не задан или содержит пустое значение
     */
    public String[] getValues( final String value )
    {
        return parseValues( value );
    }

    static String[] parseValues( final String value )
    {
        if( value == null )
        {
            return null;
        }
        java.util.List<String> result = new java.util.ArrayList<String>();
        if( value.trim().length() == 0 )
        {
            return new String[0];
        }
        for( String token : value.split( ",", -1 ) )
        {
            String item = token.trim();
            if( item.length() == 0 )
            {
                return null;
            }
            java.util.regex.Matcher range = RANGE.matcher( item );
            if( range.matches() )
            {
                long from = Long.parseLong( range.group( 1 ) );
                long to = Long.parseLong( range.group( 2 ) );
                if( from <= to && to - from < 10000 )
                {
                    for( long i = from; i <= to; i++ )
                    {
                        result.add( String.valueOf( i ) );
                    }
                    continue;
                }
            }
            result.add( item );
        }
        return result.toArray( new String[result.size()] );
    }

    private static final Pattern RANGE = Pattern.compile( "(\\d+)\\s*-\\s*(\\d+)" );
}
