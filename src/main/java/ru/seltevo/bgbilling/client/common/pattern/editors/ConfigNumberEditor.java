package ru.seltevo.bgbilling.client.common.pattern.editors;

import java.util.regex.Pattern;

/**
 * Редактор числового параметра конфигурации.
 */
public class ConfigNumberEditor extends ConfigTextEditor
{
    public ConfigNumberEditor()
    {
        super( ConfigNumberEditor::checkValue );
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
}
