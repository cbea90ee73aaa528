package ru.seltevo.bgbilling.kernel.contract.object.client.table;

/**
 * Строка таблицы параметров объекта договора: код, тип и название параметра, его значение.
 * В первой колонке таблицы лежит сама строка, она показывается своим названием.
 */
public class ObjectParameterTableRow
{
    private int parameterId;
    private int parameterType;
    private String title;
    private Object value;

    public ObjectParameterTableRow( int parameterId, int parameterType, String title, Object value )
    {
        this.parameterId = parameterId;
        this.parameterType = parameterType;
        this.title = title;
        this.value = value;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public int getParameterType()
    {
        return parameterType;
    }

    public String getTitle()
    {
        return title;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
