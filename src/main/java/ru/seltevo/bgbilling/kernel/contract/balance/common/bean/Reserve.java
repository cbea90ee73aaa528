/*
 * Reserved sum on a contract: the reserve type, a period with time, a close date, the amount and a
 * comment, plus the id inherited from Id. Each getter is marked as an XML attribute, so JAXB
 * writes every field as an attribute of the element. The Builder sets fields directly and is spent
 * by one build() call.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Сумма резерва.
 */
public class Reserve
    extends Id
{
    /**
     * A primitive, so it reads 0 until set; the same holds for typeId.
     */
    private int contractId;

    private int typeId;

    /**
     * Serialized through PeriodWithTimeAdapter, shown on the getter.
     */
    private PeriodWithTime period;

    /**
     * Null until set.
     */
    private Date dateClose;

    /**
     * BigDecimal keeps the amount exact; it is null until set, unlike the int fields.
     */
    private BigDecimal sum;

    private String comment;

    /**
     * @return the contractId
     */
    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    /**
     * @param contractId the contractId to set
     */
    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    /**
     * @return the period
     */
    @XmlAttribute
    @XmlJavaTypeAdapter( JAXBUtils.PeriodWithTimeAdapter.class )
    public PeriodWithTime getPeriod()
    {
        return period;
    }

    /**
     * @param period the period to set
     */
    public void setPeriod( PeriodWithTime period )
    {
        this.period = period;
    }

    /**
     * @return the dateClose
     */
    @XmlAttribute
    public Date getDateClose()
    {
        return dateClose;
    }

    /**
     * @param dateClose the dateClose to set
     */
    public void setDateClose( Date dateClose )
    {
        this.dateClose = dateClose;
    }

    /**
     * @return the sum
     */
    @XmlAttribute
    public BigDecimal getSum()
    {
        return sum;
    }

    /**
     * @param sum the sum to set
     */
    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    /**
     * @return the comment
     */
    @XmlAttribute
    public String getComment()
    {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /**
     * @return the typeId
     */
    @XmlAttribute
    public int getTypeId()
    {
        return typeId;
    }

    /**
     * @param typeId the typeId to set
     */
    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private Reserve reserve = new Reserve();

        private Builder()
        {
        }

        public Builder setId( int value )
        {
            // Writes the id field inherited from Id directly.
            reserve.id = value;
            return this;
        }

        public Builder setContractId( int contractId )
        {
            reserve.contractId = contractId;
            return this;
        }

        public Builder setTypeId( int typeId )
        {
            reserve.typeId = typeId;
            return this;
        }

        public Builder setPeriod( PeriodWithTime period )
        {
            reserve.period = period;
            return this;
        }

        public Builder setDateClose( Date dateClose )
        {
            reserve.dateClose = dateClose;
            return this;
        }

        public Builder setSum( BigDecimal sum )
        {
            reserve.sum = sum;
            return this;
        }

        public Builder setComment( String comment )
        {
            reserve.comment = comment;
            return this;
        }

        /**
         * The reference is cleared in finally after the return value is fixed, so a later setter
         * throws NullPointerException and a second build returns null.
         */
        public Reserve build()
        {
            try
            {
                return reserve;
            }
            finally
            {
                reserve = null;
            }
        }
    }
}
