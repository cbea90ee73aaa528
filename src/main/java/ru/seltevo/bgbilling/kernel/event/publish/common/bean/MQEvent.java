package ru.seltevo.bgbilling.kernel.event.publish.common.bean;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.json.JSONObject;

import ru.seltevo.common.model.IdTitle;

/**
 * Настройка публикации события во внешний сервер MQ: класс события, сервер, очередь
 * и параметры доставки. Параметры хранятся в поле data (JSON).
 */
public class MQEvent
    extends IdTitle
{
    /**
     * Имя класса публикуемого события.
     */
    private String event;
    private int mqServer;
    private MQDestination destination = new MQDestination();
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private int priority = Message.DEFAULT_PRIORITY;
    private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

    public String getEvent()
    {
        return event;
    }

    public void setEvent( String event )
    {
        this.event = event;
    }

    public int getMqServer()
    {
        return mqServer;
    }

    public void setMqServer( int mqServer )
    {
        this.mqServer = mqServer;
    }

    public MQDestination getDestination()
    {
        return destination;
    }

    public void setDestination( MQDestination destination )
    {
        this.destination = destination;
    }

    public int getDeliveryMode()
    {
        return deliveryMode;
    }

    public void setDeliveryMode( int deliveryMode )
    {
        this.deliveryMode = deliveryMode;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority( int priority )
    {
        this.priority = priority;
    }

    public long getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive( long timeToLive )
    {
        this.timeToLive = timeToLive;
    }

    /**
     * Заполнение параметров из JSON, сохранённого в БД.
     */
    public void setData( String data )
    {
        JSONObject json = new JSONObject( data == null || data.isEmpty() ? "{}" : data );
        event = json.optString( "event", null );
        mqServer = json.optInt( "mqServer", 0 );
        String queue = json.optString( "destination", null );
        destination = queue != null ? new MQDestination( queue ) : null;
        deliveryMode = json.optInt( "deliveryMode", DeliveryMode.PERSISTENT );
        priority = json.optInt( "priority", Message.DEFAULT_PRIORITY );
        timeToLive = json.optLong( "timeToLive", Message.DEFAULT_TIME_TO_LIVE );
    }

    /**
     * Параметры для сохранения в БД.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        json.put( "event", event );
        json.put( "mqServer", mqServer );
        json.put( "destination", destination != null ? destination.getQueueName() : null );
        json.put( "deliveryMode", deliveryMode );
        json.put( "priority", priority );
        json.put( "timeToLive", timeToLive );
        return json;
    }

    // the event list of the MQ publishing screen shows the title
    @Override
    public String toString()
    {
        return title;
    }
}
