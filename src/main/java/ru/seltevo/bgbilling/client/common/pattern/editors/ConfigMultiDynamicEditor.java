package ru.seltevo.bgbilling.client.common.pattern.editors;

import ru.seltevo.bgbilling.client.common.BGTextField;

/**
 * Редактор параметра из двух или трёх перечней значений через "|" (например, 1,2|5-7).
 */
public class ConfigMultiDynamicEditor extends ConfigBaseEditor
{
    private BGTextField textField = new BGTextField();
    private String validText = null;

    public ConfigMultiDynamicEditor()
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
