/*
 * Carries an application's status for XML transfer. Id, name, uptime, last publish time and
 * publish period are mapped as attributes, and data as a child element. All setters return this so
 * calls can be chained. toAppInfoItem copies the id, name and uptime into the smaller AppInfoItem
 * that the client list shows.
 */
package ru.seltevo.bgbilling.kernel.admin.apps.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.common.model.GuiTitlable;

public class AppInfo {

    private int appId;
    /**
     * The client renders this value, via AppInfoItem, with Duration.ofMillis, so it is read as
     * milliseconds.
     */
    private long uptime;
    private long publishLastTime;
    private int publishPeriod;
    private String appName;
    private String data;

    @XmlAttribute
    public int getAppId() {
        return appId;
    }

    @XmlAttribute
    public long getUptime() {
        return uptime;
    }

    @XmlAttribute
    public long getPublishLastTime() {
        return publishLastTime;
    }

    @XmlAttribute
    public int getPublishPeriod() {
        return publishPeriod;
    }

    @XmlAttribute
    public String getAppName() {
        return appName;
    }

    /**
     * Unlike the other getters, data is mapped as an XML element rather than an attribute.
     */
    @XmlElement
    public String getData() {
        return data;
    }

    public AppInfo setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public AppInfo setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AppInfo setUptime(long uptime) {
        this.uptime = uptime;
        return this;
    }

    public AppInfo setPublishLastTime(long publishLastTime) {
        this.publishLastTime = publishLastTime;
        return this;
    }

    public AppInfo setPublishPeriod(int publishPeriod) {
        this.publishPeriod = publishPeriod;
        return this;
    }

    public AppInfo setData(String data) {
        this.data = data;
        return this;
    }

    public AppInfoItem toAppInfoItem() {
        // publishLastTime, publishPeriod and data are not copied, so an AppInfoItem cannot restore
        // them.
        return new AppInfoItem().setAppId(appId).setAppName(appName).setUptime(uptime);
    }

    /**
     * Light list entry exposing only the fields the application list needs to render.
     */
    public static class AppInfoItem implements GuiTitlable {

        private int appId;
        private long uptime;
        private String appName;

        @XmlAttribute
        public int getAppId() {
            return appId;
        }

        @XmlAttribute
        public long getUptime() {
            return uptime;
        }

        @XmlAttribute
        public String getAppName() {
            return appName;
        }

        public AppInfoItem setAppId(int appId) {
            this.appId = appId;
            return this;
        }

        public AppInfoItem setUptime(long uptime) {
            this.uptime = uptime;
            return this;
        }

        public AppInfoItem setAppName(String appName) {
            this.appName = appName;
            return this;
        }


        @Override
        public String getGuiTitle() {
            return appName;
        }
    }
}
