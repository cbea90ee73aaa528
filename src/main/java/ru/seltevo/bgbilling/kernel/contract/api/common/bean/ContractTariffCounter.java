/*
 * Holds a tariff counter bound to a contract: an inherited id and title, a tariff node key, a
 * counter type, a module id, an entity id and a redefined flag, all exposed as XML attributes. The
 * setters return nothing, so chained construction goes through the single-use Builder, which fills
 * one instance and releases it on build.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType;
import ru.seltevo.common.model.IdTitle;

public class ContractTariffCounter extends IdTitle {

    /**
     * Defaults apply when a value is never set: node key 0, counter type CONTRACT and redefined
     * false; module and entity ids start at 0.
     */
    private long tariffNodeKey = 0L;
    private TariffCounterType counterType = TariffCounterType.CONTRACT;
    private int moduleId;
    private int entityId;
    private boolean redefined = false;

    public ContractTariffCounter() {
    }

    @XmlAttribute
    public long getTariffNodeKey() {
        return tariffNodeKey;
    }

    @XmlAttribute
    public TariffCounterType getCounterType() {
        return counterType;
    }

    @XmlAttribute
    public int getEntityId() {
        return entityId;
    }

    @XmlAttribute
    public int getModuleId() {
        return moduleId;
    }

    @XmlAttribute
    public boolean isRedefined() {
        return redefined;
    }

    public void setTariffNodeKey(long tariffNodeKey) {
        this.tariffNodeKey = tariffNodeKey;
    }

    public void setCounterType(TariffCounterType counterType) {
        this.counterType = counterType;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public void setRedefined(boolean redefined) {
        this.redefined = redefined;
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Delegates to IdTitle's toString and adds nothing of its own; String.valueOf turns a null
     * result into the text null, so this method never returns null.
     */
    @Override
    public String toString() {
        return String.valueOf(super.toString());
    }

    /**
     * Writes directly into the fields of one counter created with the builder, including the id
     * and title inherited from IdTitle.
     */
    public static class Builder {
        private ContractTariffCounter counter = new ContractTariffCounter();

        private Builder() {
        }

        public Builder setId(int id){
            this.counter.id = id;
            return this;
        }

        public Builder setTitle(String title){
            this.counter.title = title;
            return this;
        }

        public Builder setTariffNodeKey(long tariffNodeKey){
            this.counter.tariffNodeKey = tariffNodeKey;
            return this;
        }

        public Builder setCounterType(TariffCounterType counterType){
            this.counter.counterType = counterType;
            return this;
        }

        public Builder setModuleId(int moduleId){
            this.counter.moduleId = moduleId;
            return this;
        }

        public Builder setEntityId(int entityId){
            this.counter.entityId = entityId;
            return this;
        }

        public Builder setRedefined(boolean redefined){
            this.counter.redefined = redefined;
            return this;
        }

        /**
         * The finally clause nulls the field after the return value is taken, so a later build
         * returns null and later setters throw NullPointerException.
         */
        public ContractTariffCounter build(){
            try {
                return this.counter;
            } finally {
                this.counter = null;
            }
        }
    }
}
