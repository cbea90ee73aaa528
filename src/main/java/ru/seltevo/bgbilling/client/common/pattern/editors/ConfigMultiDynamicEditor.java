package ru.seltevo.bgbilling.client.common.pattern.editors;

/**
 * Редактор параметра из двух или трёх перечней значений через "|" (например, 1,2|5-7).
 */
public class ConfigMultiDynamicEditor extends ConfigTextEditor
{
    public ConfigMultiDynamicEditor()
    {
        super( ConfigMultiDynamicEditor::checkValue );
    }

    /**
     * Проверить значение из двух или трёх перечней через "|" (например, 1,2|5-7);
     * каждый перечень - как у {@link ConfigDynamicEditor}, "|" - пустое значение.
     *
     * @param valueStr значение
     * @param valid регулярное выражение одного значения перечня (пустое - любое)
     */
    public static boolean checkValue( final String valueStr, final String valid )
    {
        if( valueStr == null )
        {
            return false;
        }
        String[] lists = valueStr.split( "\\|", -1 );
        if( lists.length < 2 || lists.length > 3 )
        {
            return false;
        }
        for( String list : lists )
        {
            if( !ConfigDynamicEditor.checkValue( list, valid ) )
            {
                return false;
            }
        }
        return true;
    }
}
