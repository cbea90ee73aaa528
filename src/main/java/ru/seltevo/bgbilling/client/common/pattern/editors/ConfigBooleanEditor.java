package ru.seltevo.bgbilling.client.common.pattern.editors;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

/**
 * Редактор логического параметра конфигурации (1 - да, 0 - нет).
 */
public class ConfigBooleanEditor extends ConfigBaseEditor
{
    private BGComboBox<ComboBoxItem> comboBox = new BGComboBox<>();

    public ConfigBooleanEditor()
    {
        comboBox.addItem( new ComboBoxItem( "1", "1 - Да" ) );
        comboBox.addItem( new ComboBoxItem( "0", "0 - Нет" ) );
        addComp( comboBox );
    }

    /**
     * Показать окно
     *
     * @param selectTitle редактируемый параметр
     * @return "ok" или "cancel"
     */
    public String showDialog( final ConfigTitle selectTitle )
    {
        originalValue = toValue( selectTitle.getValue() );
        defaultValue = selectTitle.getEl() != null ? toValue( selectTitle.getDefaultValue() ) : "0";
        comboBox.setSelectedId( originalValue );
        lastEditText = originalValue;

        moveWindowToCenterScreen();
        result = "cancel";

        if( !selectTitle.isBold() )
        {
            checkBox.setSelected( true );
            comboBox.setSelectedId( defaultValue );
            comboBox.setEnabled( false );
        }
        else
        {
            checkBox.setSelected( false );
            comboBox.setEnabled( true );
        }

        return super.showDialog();
    }

    // "true"/"false" шаблона приводятся к 1/0
    private static String toValue( final String value )
    {
        if( value == null )
        {
            return "0";
        }
        String v = value.trim();
        return "1".equals( v ) || "true".equalsIgnoreCase( v ) ? "1" : "0";
    }

    /**
     * Проверить логическое значение: 1, 0, true или false.
     */
    public static boolean checkValueBool( final String valueStr )
    {
        if( valueStr == null )
        {
            return false;
        }
        String v = valueStr.trim();
        return "1".equals( v ) || "0".equals( v ) || "true".equalsIgnoreCase( v ) || "false".equalsIgnoreCase( v );
    }
}
