package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие перед выполнением действия сервера: обработчик может вернуть ошибку или отменить действие.
 */
@XmlRootElement
public class ActionBeforeEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ActionBeforeEvent.class );

    private transient HttpServletRequest request;

    private String module;

    private String action;

    private boolean doAction = true;

    private String error;

    protected ActionBeforeEvent()
    {
    }

    public ActionBeforeEvent( HttpServletRequest request, String module, String action, int contractId, int userId )
    {
        super( 0, contractId, userId );
        this.request = request;
        this.module = module;
        this.action = action;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public String getModule()
    {
        return module;
    }

    public String getAction()
    {
        return action;
    }

    public boolean isDoAction()
    {
        return doAction;
    }

    public void setDoAction( boolean doAction )
    {
        this.doAction = doAction;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; module: " ).append( module );
        sb.append( "; action: " ).append( action );
        sb.append( "; doAction: " ).append( doAction );
        sb.append( "; error: " ).append( error );
    }
}
