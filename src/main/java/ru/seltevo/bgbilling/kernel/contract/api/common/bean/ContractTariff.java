/*
 * Describes one tariff plan assignment on a contract: which plan, in which tariff group, at which
 * position, for which entity, over which period, with a comment and the id of the assignment it
 * replaces. Every field is exposed as an XML attribute except the period, which is written as a
 * nested element. Values can be set through fluent setters or through the Builder, which either
 * creates a fresh instance or wraps an existing one and edits it in place.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * Тарификация на договоре
 */
@XmlRootElement
public class ContractTariff extends Id implements Serializable {

    private int contractId;
    private int tariffPlanId;
    /**
     * Идентификатор группы тарификации, в которой проводилась тарификация
     */
    private int tariffGroupId = -1;
    /**
     * Position starts at 0 when never set.
     */
    private int position = 0;

    private int entityMid;
    private int entityId;

    private int replacedFromContractTariffId;

    /**
     * Period and comment start non-null, as an empty Period and an empty string, so readers of a
     * fresh instance get objects rather than null; the setters may still replace them with null.
     */
    private Period period = new Period();
    private String comment = "";

    public ContractTariff() {
    }

    @XmlAttribute
    public int getEntityMid() {
        return entityMid;
    }

    public ContractTariff setEntityMid(int entityMid) {
        this.entityMid = entityMid;
        return this;
    }

    @XmlAttribute
    public int getEntityId() {
        return entityId;
    }

    public ContractTariff setEntityId(int entityId) {
        this.entityId = entityId;
        return this;
    }

    /**
     * @return порядок тарифных планов
     */
    @XmlAttribute
    public int getPosition() {
        return position;
    }

    public ContractTariff setPosition(int pos) {
        this.position = pos;
        return this;
    }

    @XmlAttribute
    public int getContractId() {
        return contractId;
    }

    public ContractTariff setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public ContractTariff setTariffPlanId(int tariffPlanId) {
        this.tariffPlanId = tariffPlanId;
        return this;
    }

    public ContractTariff setComment(String comment) {
        this.comment = comment;
        return this;
    }

    @XmlAttribute
    public int getTariffPlanId() {
        return tariffPlanId;
    }

    @XmlAttribute
    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public ContractTariff setTariffGroupId(int tariffGroupId) {
        this.tariffGroupId = tariffGroupId;
        return this;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    /**
     * @return Идентификатор ТП, которое заменяется текущим ТП
     */
    @XmlAttribute
    public int getReplacedFromContractTariffId() {
        return replacedFromContractTariffId;
    }

    public ContractTariff setReplacedFromContractTariffId(int replacedFromContractTariffId) {
        this.replacedFromContractTariffId = replacedFromContractTariffId;
        return this;
    }

    @XmlElement
    public Period getPeriod() {
        return period;
    }

    /**
     * Stores the given Period object itself, so later changes to it by the caller show through
     * this tariff.
     */
    public ContractTariff setPeriod(Period period) {
        this.period = period;
        return this;
    }

    public static Builder builder(){
        return new  Builder();
    }

    /**
     * The Builder works on the given object itself, not a copy, so each setter changes the
     * caller's instance at once and build returns that same instance.
     */
    public static Builder builder(ContractTariff contractTariff){
        return new  Builder(contractTariff);
    }

    /**
     * Билдер типа {@link ContractTariff}.
     * <p>
     * Не потоко-безопасен.
     * Имеет одноразовое применение: {@code build()} можно вызвать только один раз.
     */
    public static class Builder {

        private ContractTariff contractTariff;


        private Builder() {
            this.contractTariff = new ContractTariff();
        }

        private Builder(ContractTariff contractTariff) {
            this.contractTariff = contractTariff;
        }

        public Builder setId(int id) {
            this.contractTariff.id = id;
            return this;
        }

        /**
         * The builder names this entityModuleId, but it fills the same field that getEntityMid and
         * setEntityMid use.
         */
        public Builder setEntityModuleId( int entityModuleId){
            this.contractTariff.entityMid = entityModuleId;
            return this;
        }

        public Builder setEntityId(int entityId){
            this.contractTariff.entityId = entityId;
            return this;
        }

        public Builder setPosition(int pos) {
            this.contractTariff.position = pos;
            return this;
        }

        public Builder setContractId(int contractId) {
            this.contractTariff.contractId = contractId;
            return this;
        }

        public Builder setTariffPlanId(int tariffPlanId) {
            this.contractTariff.tariffPlanId = tariffPlanId;
            return this;
        }

        public Builder setComment(String comment) {
            this.contractTariff.comment = comment;
            return this;
        }

        public Builder setTariffGroupId(int tariffGroupId) {
            this.contractTariff.tariffGroupId = tariffGroupId;
            return this;
        }

        public Builder setReplacedFromContractTariffId(int replacedFromContractTariffId) {
            this.contractTariff.replacedFromContractTariffId = replacedFromContractTariffId;
            return this;
        }

        public Builder setPeriod(Period period) {
            this.contractTariff.period = period;
            return this;
        }

        /**
         * The finally clause clears the builder's reference after the return value is computed, so
         * a second build returns null and any setter afterwards throws NullPointerException.
         */
        public ContractTariff build() {
            try {
                return this.contractTariff;
            } finally {
                this.contractTariff = null;
            }
        }
    }
}
