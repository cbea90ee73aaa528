package ru.seltevo.bgbilling.client.common;

/**
 * Параметры запроса истории изменений объекта формы редактора ({@link BGLoggedEditor}).
 */
public class LogRequestParameters
{
    private String filter;
    private Object[] args;

    public LogRequestParameters( String filter, Object... args )
    {
        this.filter = filter;
        this.args = args;
    }

    public String getFilter()
    {
        return filter;
    }

    public void setFilter( String filter )
    {
        this.filter = filter;
    }

    public Object[] getArgs()
    {
        return args;
    }

    public void setArgs( Object... args )
    {
        this.args = args;
    }
}
