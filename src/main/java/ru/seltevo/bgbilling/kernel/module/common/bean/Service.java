/*
 * Describes a service of a module: its active period, text configuration, module id, unit and a
 * using flag. The builder assembles an instance through direct field writes and hands it over
 * once. copy goes through the builder and duplicates the period through its own copy method, while
 * the other fields are primitives or strings. The configuration defaults to an empty string, and
 * getConfigPreferences parses it anew on each call, with a newline as the separator.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.module.common.event.ServiceModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

@DirectoryItem( eventClass = ServiceModifiedEvent.class, serviceClass = ModuleService.class )
public class Service extends IdTitle {

    private Period activePeriod;
    /**
     * Defaults to an empty string, so a new service gives Preferences non-null text unless
     * setConfig(null) is called.
     */
    private String config = "";
    private int moduleId;
    private int unit;
    private boolean using;

    public Service() {}

    /**
     * Only the module is fixed here; id, title and the rest keep their defaults.
     */
    public Service( int moduleId ) {
        this.moduleId = moduleId;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * A null period stays null in the copy; otherwise the copy gets its own period, so changing
     * one service's period leaves the other's alone.
     */
    public Service copy() {
        return Service.builder()
                .setId(this.id)
                .setTitle(this.title)
                .setModuleId(this.moduleId)
                .setUsing(this.using)
                .setUnit(this.unit)
                .setConfig(this.config)
                .setActivePeriod(this.activePeriod != null ? this.activePeriod.copy() : null)
                .build();
    }

    /** Период активности услуги. */
    @XmlElement
    public Period getActivePeriod() {
        return activePeriod;
    }

    @XmlElement
    public String getConfig() {
        return config;
    }

    /**
     * A new Preferences is built on every call with nothing cached, and changes to it do not alter
     * the config field.
     */
    public Preferences getConfigPreferences() {
        return new Preferences(config, "\n");
    }

    /** Идентификатор модуля. */
    @XmlAttribute
    public int getModuleId() {
        return moduleId;
    }

    @XmlAttribute
    public int getUnit() {
        return unit;
    }

    @XmlAttribute
    public boolean isUsing() {
        return using;
    }

    public void setActivePeriod( Period activePeriod ) {
        this.activePeriod = activePeriod;
    }

    public void setConfig( String config ) {
        this.config = config;
    }

    public void setModuleId( int moduleId ) {
        this.moduleId = moduleId;
    }

    public void setUnit( int unit ) {
        this.unit = unit;
    }

    public void setUsing( boolean used ) {
        this.using = used;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * The instance exists from the builder's construction, with config "" unless setConfig is
         * called.
         */
        private Service service = new Service();

        private Builder() {}

        public Builder setId( int value ) {
            service.id = value;
            return this;
        }

        public Builder setTitle( String title ) {
            service.title = title;
            return this;
        }

        public Builder setActivePeriod( Period activePeriod ) {
            service.activePeriod = activePeriod;
            return this;
        }

        public Builder setConfig( String config ) {
            service.config = config;
            return this;
        }

        public Builder setModuleId( int moduleId ) {
            service.moduleId = moduleId;
            return this;
        }

        public Builder setUnit( int unit ) {
            service.unit = unit;
            return this;
        }

        public Builder setUsing( boolean used ) {
            service.using = used;
            return this;
        }

        /**
         * The finally block clears the field after the return value is taken, so each builder
         * yields one service. Any setter called later throws NullPointerException.
         */
        public Service build() {
            try {
                return service;
            } finally {
                service = null;
            }
        }
    }
}
