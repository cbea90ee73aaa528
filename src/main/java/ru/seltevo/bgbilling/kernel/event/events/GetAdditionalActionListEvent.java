package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос списка дополнительных действий над договором.
 */
@XmlRootElement
public class GetAdditionalActionListEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetAdditionalActionListEvent.class );

    private List<AdditionalContractAction> actionList = new ArrayList<AdditionalContractAction>();

    private ParameterMap params;

    protected GetAdditionalActionListEvent()
    {
    }

    public GetAdditionalActionListEvent( int userId, int contractId )
    {
        super( 0, contractId, userId );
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

    /**
     * Список действий (код, название) для построения списка в клиенте.
     */
    public List<AdditionalContractAction> getActionListWithDescription()
    {
        return actionList;
    }
}
