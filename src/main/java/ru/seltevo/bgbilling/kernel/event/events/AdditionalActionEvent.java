package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.SerialUtils;

/**
 * Выполнение дополнительного действия над договором; обработчик возвращает текст отчёта.
 */
@XmlRootElement
public class AdditionalActionEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( AdditionalActionEvent.class );

    private int actionId;

    private String report;

    private ParameterMap params;

    private transient HttpServletRequest request;

    protected AdditionalActionEvent()
    {
    }

    public AdditionalActionEvent( int contractId, int actionId, int userId )
    {
        super( 0, contractId, userId );
        this.actionId = actionId;
    }

    public int getActionId()
    {
        return actionId;
    }

    public String getReport()
    {
        return report;
    }

    public void setReport( String report )
    {
        this.report = report;
    }

    public ParameterMap getParams()
    {
        return params;
    }

    public void setParams( ParameterMap params )
    {
        this.params = params;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public void setRequest( HttpServletRequest request )
    {
        this.request = request;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; actionId: " ).append( actionId );
        sb.append( "; report: " ).append( report );
    }
}
