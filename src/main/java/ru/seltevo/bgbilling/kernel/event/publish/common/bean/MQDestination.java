package ru.seltevo.bgbilling.kernel.event.publish.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import javax.jms.Queue;

/**
 * Очередь внешнего сервера MQ, в которую публикуется событие.
 */
public class MQDestination
    implements Queue, Serializable
{
    private static final long serialVersionUID = 1L;

    private String queueName;

    public MQDestination()
    {
    }

    public MQDestination( String queueName )
    {
        this.queueName = queueName;
    }

    @Override
    @XmlAttribute
    public String getQueueName()
    {
        return queueName;
    }

    public void setQueueName( String queueName )
    {
        this.queueName = queueName;
    }

    @Override
    public String toString()
    {
        return queueName;
    }
}
