package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие после выполнения действия сервера (режим action.event_&lt;модуль&gt;_&lt;действие&gt;=after|both): обработчик может дополнить ответ.
 */
@XmlRootElement
public class ActionAfterEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ActionAfterEvent.class );

    private String module;

    private String action;

    private transient Element rootNode;

    protected ActionAfterEvent()
    {
    }

    public ActionAfterEvent( String module, String action, int contractId, int userId )
    {
        super( 0, contractId, userId );
        this.module = module;
        this.action = action;
    }

    public String getModule()
    {
        return module;
    }

    public String getAction()
    {
        return action;
    }

    public Element getRootNode()
    {
        return rootNode;
    }

    public void setRootNode( Element rootNode )
    {
        this.rootNode = rootNode;
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; module: " ).append( module );
        sb.append( "; action: " ).append( action );
    }
}
