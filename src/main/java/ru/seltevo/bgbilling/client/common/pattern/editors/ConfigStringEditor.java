package ru.seltevo.bgbilling.client.common.pattern.editors;

/**
 * Редактор строкового параметра конфигурации. Значение проверяется регулярным выражением valid шаблона.
 */
public class ConfigStringEditor extends ConfigTextEditor
{
    public ConfigStringEditor()
    {
        super( ConfigStringEditor::checkValue );
    }

    /**
     * Проверить строковое значение.
     *
     * @param valueStr значение
     * @param valid регулярное выражение допустимых значений (пустое - любое)
     */
    public static boolean checkValue( final String valueStr, final String valid )
    {
        return valueStr != null && matchesValid( valueStr, valid );
    }
}
