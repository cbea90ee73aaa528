package ru.seltevo.bgbilling.client.common.table.model;

import org.json.JSONObject;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица параметров конфигурации, строка - JSON-объект с полями key, title, value, defaultValue.
 */
public class ParameterTableModel extends BGTableModel<JSONObject>
{
    public ParameterTableModel()
    {
        super( "parameters" );
    }

    @Override
    protected void initColumns()
    {
        addColumn( "Параметр", 150, 200, 300, "key", true );
        addColumn( "Описание", 150, 250, -1, "title", true );
        addColumn( "Значение", 100, 150, -1, "value", true );
        addColumn( "По умолчанию", 100, 150, -1, "defaultValue", true );
    }

    @Override
    public Object getValue(JSONObject val, int column) throws Exception
    {
        String name = getIdentifier( column );
        return val != null && name != null ? val.optString( name, "" ) : null;
    }
}
