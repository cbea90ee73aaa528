package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос списка дополнительных действий над договором в личном кабинете.
 */
@XmlRootElement
public class GetAdditionalWebActionListEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetAdditionalWebActionListEvent.class );

    private transient HttpServletRequest request;

    private List<AdditionalContractAction> actionList = new ArrayList<AdditionalContractAction>();

    private ParameterMap params;

    protected GetAdditionalWebActionListEvent()
    {
    }

    public GetAdditionalWebActionListEvent( int contractId, HttpServletRequest request )
    {
        super( 0, contractId, -1 );
        this.request = request;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public List<AdditionalContractAction> getActionList()
    {
        return actionList;
    }

    public ParameterMap getParams()
    {
        return params;
    }

    public void setParams( ParameterMap params )
    {
        this.params = params;
    }

    /**
     * Разрешено ли действие с указанным кодом (есть в списке, собранном обработчиками).
     */
    public boolean actionAllowed( int actionId )
    {
        for( AdditionalContractAction action : actionList )
        {
            if( action.getId() == actionId )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Добавление действия обработчиком события.
     */
    public void addAction( AdditionalContractAction action )
    {
        actionList.add( action );
    }
}
