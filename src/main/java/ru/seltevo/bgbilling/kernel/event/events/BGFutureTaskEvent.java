package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.common.SerialUtils;

/**
 * Наступило время выполнения отложенного задания.
 */
@XmlRootElement
public class BGFutureTaskEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( BGFutureTaskEvent.class );

    @XmlElement
    private BGFutureTask futureTask;

    protected BGFutureTaskEvent()
    {
    }

    public BGFutureTaskEvent( BGFutureTask futureTask )
    {
        super( 0, -1, -1 );
        this.futureTask = futureTask;
    }

    public BGFutureTask getFutureTask()
    {
        return futureTask;
    }
}
