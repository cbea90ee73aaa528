package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос модулей, ведущих журнал ошибок.
 */
@XmlRootElement
public class GetErrorLogModulesEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetErrorLogModulesEvent.class );

    private List<BGModule> modulesList = new ArrayList<BGModule>();

    public GetErrorLogModulesEvent()
    {
        super( 0, -1, -1 );
    }

    public List<BGModule> getModulesList()
    {
        return modulesList;
    }

    public void setModulesList( List<BGModule> modulesList )
    {
        this.modulesList = modulesList;
    }
}
