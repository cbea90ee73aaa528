package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;
import seltevo.billing.server.contract.bean.Contract;

/**
 * Построение меню личного кабинета: обработчик может изменить данные меню.
 */
@XmlRootElement
public class WebMenuListEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( WebMenuListEvent.class );

    private Contract contract;

    private Object[] data;

    protected WebMenuListEvent()
    {
    }

    public WebMenuListEvent( Contract contract, Object[] data )
    {
        super( 0, contract != null ? contract.getId() : -1, -1 );
        this.contract = contract;
        this.data = data;
    }

    public Contract getContract()
    {
        return contract;
    }

    public Object[] getData()
    {
        return data;
    }

    public void setData( Object[] data )
    {
        this.data = data;
    }
}
