package ru.seltevo.bgbilling.client.common.pattern.editors;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.common.Utils;

/**
 * Редактор числового параметра конфигурации.
 */
public class ConfigNumberEditor extends ConfigBaseEditor
{
    private BGTextField textField = new BGTextField();
    private String validText = null;

    public ConfigNumberEditor()
    {
        textField.setColumns( 30 );
        addComp( textField );
    }

    /**
     * Показать окно
     *
     * @param selectTitle редактируемый параметр
     * @return "ok" или "cancel"
     */
    public String showDialog( final ConfigTitle selectTitle )
    {
        originalValue = selectTitle.getValue() != null ? selectTitle.getValue() : "";
        validText = selectTitle.getEl() != null ? selectTitle.getValidText() : null;
        defaultValue = selectTitle.getEl() != null ? selectTitle.getDefaultValue() : "";
        textField.setText( originalValue );
        lastEditText = originalValue;

        moveWindowToCenterScreen();
        result = "cancel";

        // параметр не задан явно - действует значение по умолчанию
        if( !selectTitle.isBold() )
        {
            checkBox.setSelected( true );
            textField.setText( defaultValue );
            textField.setEnabled( false );
        }
        else
        {
            checkBox.setSelected( false );
            textField.setEnabled( true );
        }
        okPanel.getButtonOK().setEnabled( checkValue( textField.getText() ) );

        return super.showDialog();
    }

    @Override
    public boolean checkValue( final String valueStr )
    {
        return checkBox.isSelected() || checkValue( valueStr, validText );
    }

    private static final Pattern NUMBER = Pattern.compile( "-?\\d+([.,]\\d+)?" );

    /**
     * Проверить числовое значение.
     *
     * @param valueStr значение
     * @param valid регулярное выражение допустимых значений (пустое - любое число)
     */
    public static boolean checkValue( final String valueStr, final String valid )
    {
        return valueStr != null && NUMBER.matcher( valueStr.trim() ).matches() && matchesValid( valueStr.trim(), valid );
    }

    // совпадение значения с регулярным выражением из шаблона (пустое выражение - любое значение)
    private static boolean matchesValid( final String value, final String valid )
    {
        if( Utils.isBlankString( valid ) )
        {
            return true;
        }
        try
        {
            return Pattern.compile( valid ).matcher( value ).matches();
        }
        catch( PatternSyntaxException ex )
        {
            return true;
        }
    }
}
