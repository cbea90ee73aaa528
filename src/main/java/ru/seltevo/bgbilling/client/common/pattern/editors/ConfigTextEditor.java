package ru.seltevo.bgbilling.client.common.pattern.editors;

import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.common.Utils;

/**
 * Общее для редакторов параметра, вводимого строкой (строка, число, перечни): поле ввода,
 * значение по умолчанию и проверка значения по регулярному выражению valid шаблона.
 */
public abstract class ConfigTextEditor extends ConfigBaseEditor
{
    private BGTextField textField = new BGTextField();
    private String validText = null;
    private final BiPredicate<String, String> valueCheck;

    /**
     * @param valueCheck проверка значения: (значение, регулярное выражение valid шаблона)
     */
    public ConfigTextEditor( final BiPredicate<String, String> valueCheck )
    {
        this.valueCheck = valueCheck;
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
        return checkBox.isSelected() || valueCheck.test( valueStr, validText );
    }

    // совпадение значения с регулярным выражением из шаблона (пустое выражение - любое значение)
    protected static boolean matchesValid( final String value, final String valid )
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
