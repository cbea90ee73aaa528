/*
 * Holds one entry of the log listed by the monitoring panel: when it was last registered, the user
 * and contract, the module id and name, and either an action or a service with its operation.
 * Getters are XML attributes, with lastTime converted through a LocalDateTime adapter. Setters
 * carry persistence column names for row mapping. A single-use Builder fills the fields directly.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;

import javax.persistence.Column;

import ru.seltevo.common.model.ContractIdable;
import ru.seltevo.common.xml.XmlAdapters;

public class UnregRequestRecord
    implements ContractIdable
{
    /**
     * Shown in the panel's registration-date column and converted for XML by the adapter on its
     * getter.
     */
    private java.time.LocalDateTime lastTime;
    private int userId;
    private int contractId;
    private String action;
    /**
     * The panel reads "0" as Kernel, "p" followed by a number as a plugin, and any other value as
     * a module number.
     */
    private String moduleId;
    private String moduleName;
    /**
     * Null for action records; the panel uses a non-null service to choose the service_ key and
     * sorts null services first in its report.
     */
    private String service;
    private String operation;

    @XmlAttribute
    @XmlJavaTypeAdapter(value = XmlAdapters.LocalDateTimeAdapter.class, type = java.time.LocalDateTime.class)
    public java.time.LocalDateTime getLastTime() {
        return lastTime;
    }

    @XmlAttribute
    public int getUserId() {
        return userId;
    }

    @XmlAttribute
    @Override
    public int getContractId() {
        return contractId;
    }

    @XmlAttribute
    public String getModuleId() {
        return moduleId;
    }

    @XmlAttribute
    public String getModuleName() {
        return moduleName;
    }

    @XmlAttribute
    public String getAction() {
        return action;
    }

    @XmlAttribute
    public String getService() {
        return service;
    }

    @XmlAttribute
    public String getOperation() {
        return operation;
    }

    /**
     * Column names on the setters tie each property to its database column, for example last_time
     * to lastTime.
     */
    @Column(name = "last_time")
    public void setLastTime(LocalDateTime lastTime) {
        this.lastTime = lastTime;
    }

    @Column(name = "user_id")
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Column(name = "contract_id")
    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    @Column(name = "module_id")
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Carries no column mapping, unlike the other setters.
     */
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }

    @Column(name = "action")
    public void setAction(String action) {
        this.action = action;
    }

    @Column(name = "service")
    public void setService(String service) {
        this.service = service;
    }

    @Column(name = "operation")
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private UnregRequestRecord record = new UnregRequestRecord();

        private Builder() {}

        public Builder setLastTime(LocalDateTime lastTime)
        {
            record.lastTime = lastTime;
            return this;
        }
        public Builder setUserId(int userId)
        {
            record.userId = userId;
            return this;
        }
        public Builder setContractId(int contractId)
        {
            record.contractId = contractId;
            return this;
        }
        /**
         * Takes the module id under the parameter name module.
         */
        public Builder setModuleId(String module)
        {
            record.moduleId = module;
            return this;
        }
        public Builder setModuleName(String moduleName) {
            this.record.moduleName = moduleName;
            return this;
        }
        public Builder setAction(String action)
        {
            record.action = action;
            return this;
        }
        public Builder setService(String service)
        {
            record.service = service;
            return this;
        }
        public Builder setOperation(String operation)
        {
            record.operation = operation;
            return this;
        }
        /**
         * Returns the record and clears the builder's reference in finally, so a second build
         * returns null and any setter called afterwards throws NullPointerException.
         */
        public UnregRequestRecord build()
        {
            try {
                return record;
            } finally {
                record = null;
            }
        }
    }
}
