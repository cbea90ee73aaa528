package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.SerialUtils;

/**
 * Вход абонента в личный кабинет.
 */
@XmlRootElement
public class ContractWebLoginEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractWebLoginEvent.class );

    private ParameterMap params;

    private transient HttpServletRequest request;

    protected ContractWebLoginEvent()
    {
    }

    public ContractWebLoginEvent( int contractId, ParameterMap params )
    {
        super( 0, contractId, -1 );
        this.params = params;
    }

    public ContractWebLoginEvent( HttpServletRequest request, int contractId )
    {
        super( 0, contractId, -1 );
        this.request = request;
    }

    public ParameterMap getParams()
    {
        return params;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }
}
