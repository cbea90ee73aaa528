/*
 * Notification an application publishes about its own state: internal id, functional name, uptime,
 * publish period and a free-form data string, all as XML attributes. The identity constructor sets
 * only module id, app id and name and passes -1 as the contract id. Until they are set, uptime and
 * publishPeriod stay 0 and data stays "{}". Each setter returns this so calls chain, e.g. new
 * AppNotificationEvent(m, 5, "x").setUptime(120).setPublishPeriod(60).
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие оповещения о работоспособности приложения.<br>
 */
@XmlRootElement
public class AppNotificationEvent
    extends Event
{
    /**
     * Внутренний идентификатор приложения.
     */
    @XmlAttribute
    private int appId;

    /**
     * Функциональное название приложения, приложения могут иметь одинаковое название.
     */
    @XmlAttribute
    private String appName;

    /**
     * Время работы в секундах.
     */
    @XmlAttribute
    private long uptime;

    /**
     * Период публикации данных в секундах.
     */
    @XmlAttribute
    private int publishPeriod;

    /**
     * Контейнер прикладных данных.<br>
     * По умолчанию - "{}".
     */
    @XmlAttribute
    private String data = "{}";

    public AppNotificationEvent()
    {
        super();
    }

    public AppNotificationEvent( int moduleId, int appId, String appName )
    {
        super( moduleId, -1, 0 );
        this.appId = appId;
        this.appName = appName;
    }

    public int getAppId()
    {
        return appId;
    }

    public String getAppName()
    {
        return appName;
    }

    public long getUptime()
    {
        return uptime;
    }

    public int getPublishPeriod()
    {
        return publishPeriod;
    }

    public String getData()
    {
        return data;
    }

    public AppNotificationEvent setAppId( int appId )
    {
        this.appId = appId;
        return this;
    }

    public AppNotificationEvent setAppName( String appName )
    {
        this.appName = appName;
        return this;
    }

    public AppNotificationEvent setUptime( long uptime )
    {
        this.uptime = uptime;
        return this;
    }

    public AppNotificationEvent setPublishPeriod( int publishPeriod )
    {
        this.publishPeriod = publishPeriod;
        return this;
    }

    /**
     * Stores the string as given, with no parsing; passing null replaces the "{}" default.
     */
    public AppNotificationEvent setData( String data )
    {
        this.data = data;
        return this;
    }
}
