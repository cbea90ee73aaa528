package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.math.BigDecimal;

import ru.seltevo.common.model.Period;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Детализация наработки договора по услуге: объект, сущность модуля, период, количество, цена и
 * сумма.
 */
public class ContractAccountDetail
    implements Serializable
{
    private int contractId;

    private int objectId;

    private int serviceId;

    private int entityModuleId;

    private int entityId;

    private String entityTitle;

    private Period period;

    private BigDecimal amount;

    private BigDecimal cost;

    private BigDecimal sum = BigDecimal.ZERO;

    private String comment;

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    @XmlAttribute
    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId( int objectId )
    {
        this.objectId = objectId;
    }

    @XmlAttribute
    public int getServiceId()
    {
        return serviceId;
    }

    public void setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
    }

    @XmlAttribute
    public int getEntityModuleId()
    {
        return entityModuleId;
    }

    public void setEntityModuleId( int entityModuleId )
    {
        this.entityModuleId = entityModuleId;
    }

    @XmlAttribute
    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }

    @XmlAttribute
    public String getEntityTitle()
    {
        return entityTitle;
    }

    public void setEntityTitle( String entityTitle )
    {
        this.entityTitle = entityTitle;
    }

    @XmlAttribute
    @XmlJavaTypeAdapter( JAXBUtils.PeriodAdapter.class )
    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    @XmlAttribute
    public BigDecimal getAmount()
    {
        return amount;
    }

    public void setAmount( BigDecimal amount )
    {
        this.amount = amount;
    }

    @XmlAttribute
    public BigDecimal getCost()
    {
        return cost;
    }

    public void setCost( BigDecimal cost )
    {
        this.cost = cost;
    }

    @XmlAttribute
    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final ContractAccountDetail item = new ContractAccountDetail();

        private Builder()
        {
        }

        public Builder setContractId( int value )
        {
            item.contractId = value;
            return this;
        }

        public Builder setObjectId( int value )
        {
            item.objectId = value;
            return this;
        }

        public Builder setServiceId( int value )
        {
            item.serviceId = value;
            return this;
        }

        public Builder setEntityModuleId( int value )
        {
            item.entityModuleId = value;
            return this;
        }

        public Builder setEntityId( int value )
        {
            item.entityId = value;
            return this;
        }

        public Builder setEntityTitle( String value )
        {
            item.entityTitle = value;
            return this;
        }

        public Builder setPeriod( Period value )
        {
            item.period = value;
            return this;
        }

        public Builder setAmount( BigDecimal value )
        {
            item.amount = value;
            return this;
        }

        public Builder setCost( BigDecimal value )
        {
            item.cost = value;
            return this;
        }

        public Builder setSum( BigDecimal value )
        {
            item.sum = value;
            return this;
        }

        public Builder setComment( String value )
        {
            item.comment = value;
            return this;
        }

        public ContractAccountDetail build()
        {
            return item;
        }
    }
}
