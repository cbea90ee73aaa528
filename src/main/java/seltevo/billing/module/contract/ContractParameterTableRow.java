package seltevo.billing.module.contract;

/**
 * Строка таблицы параметров договора: код, тип и название параметра, его значение и значок истории.
 * В первой колонке таблицы лежит сама строка, она показывается своим названием.
 */
public class ContractParameterTableRow
{
    private int parameterId;
    private int parameterType;
    private String title;
    private Object value;
    private String historyIcon;

    public ContractParameterTableRow( int parameterId, int parameterType, String title, Object value, String historyIcon )
    {
        this.parameterId = parameterId;
        this.parameterType = parameterType;
        this.title = title;
        this.value = value;
        this.historyIcon = historyIcon;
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

    public String getHistoryIcon()
    {
        return historyIcon;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
