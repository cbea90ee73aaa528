/*
 * Holds one option record attached to a contract (activation mode and times, validity window,
 * charge transaction, sum and acting user) and is laid out for JAXB so that each annotated getter
 * becomes an XML attribute. Values come in either through the public setters or through the nested
 * Builder, which fills one fresh instance field by field and hands it out once from build(). Both
 * paths write the same fields, so an instance from either has the same shape.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.xml.JAXBUtils;

@XmlSeeAlso(value = Id.class)
public class ContractTariffOption
    extends Id
{
    /**
     * The int fields default to 0 and the String and Date fields to null until set, so an id or
     * mode that was never given reads as 0 rather than as absent.
     */
    private int activatedMode;
    private Date activatedTime;
    private int chargeId;
    private int contractId;
    private Date deactivatedTime;
    private String optionComment;
    private int optionId;
    private String optionTitle;
    /**
     * Starts at BigDecimal.ZERO so getSum returns zero, not null, when no sum was given; a later
     * setSum(null), here or in the builder, replaces that default with null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private Date timeFrom;
    private Date timeTo;
    private int userId;
    private String userTitle;

    /**
     * JAXB needs this no-argument constructor to create the object when unmarshalling; the builder
     * also goes through it.
     */
    public ContractTariffOption()
    {
    }

    @XmlAttribute
    public int getActivatedMode()
    {
        return activatedMode;
    }

    /**
     * The Date properties pass through JAXBUtils.DateTimeAdapter, which converts between the Date
     * value and its attribute text; deactivatedTime, timeFrom and timeTo use the same adapter.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
    public Date getActivatedTime()
    {
        return activatedTime;
    }

    /**
     * id транзакции начисления стоимости опции.
     */
    @XmlAttribute
    public int getChargeId()
    {
        return chargeId;
    }

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    /**
     * Дата и время последнего отключения опции контракту.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
    public Date getDeactivatedTime()
    {
        return deactivatedTime;
    }

    /**
     * Комментарий к переключению опции у контракта.
     */
    @XmlAttribute
    public String getOptionComment()
    {
        return optionComment;
    }

    @XmlAttribute
    public int getOptionId()
    {
        return optionId;
    }

    @XmlAttribute
    public String getOptionTitle()
    {
        return optionTitle;
    }

    /**
     * Сумма переключения опции.
     */
    @XmlAttribute
    public BigDecimal getSum()
    {
        return sum;
    }

    /**
     * Дата и время начала действия опции у контракта.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
    public Date getTimeFrom()
    {
        return timeFrom;
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(JAXBUtils.DateTimeAdapter.class)
    public Date getTimeTo()
    {
        return timeTo;
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    @XmlAttribute
    public String getUserTitle()
    {
        return userTitle;
    }

    public void setActivatedMode(int activatedMode)
    {
        this.activatedMode = activatedMode;
    }

    public void setActivatedTime(Date activatedTime)
    {
        this.activatedTime = activatedTime;
    }

    public void setChargeId(int chargeId)
    {
        this.chargeId = chargeId;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    public void setDeactivatedTime(Date deactivatedTime)
    {
        this.deactivatedTime = deactivatedTime;
    }

    public void setOptionComment(String optionComment)
    {
        this.optionComment = optionComment;
    }

    public void setOptionId(int optionId)
    {
        this.optionId = optionId;
    }

    public void setOptionTitle(String optionTitle)
    {
        this.optionTitle = optionTitle;
    }

    public void setSum(BigDecimal sum)
    {
        this.sum = sum;
    }

    public void setTimeFrom(Date timeFrom)
    {
        this.timeFrom = timeFrom;
    }

    public void setTimeTo(Date timeTo)
    {
        this.timeTo = timeTo;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public void setUserTitle(String userTitle)
    {
        this.userTitle = userTitle;
    }

    /**
     * Returns a new Builder on each call; the Builder constructor is private, so this is the only
     * way to get one.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Each setter writes straight into the pending instance and returns the same Builder, so calls
     * chain in any order and a repeated setter keeps its last value.
     */
    public static class Builder
    {
        private ContractTariffOption option;

        private Builder()
        {
            option = new ContractTariffOption();
        }

        /**
         * Writes the inherited id field directly rather than through any setter.
         */
        public Builder setId(int id)
        {
            option.id = id;
            return this;
        }

        public Builder setActivatedMode(int activatedMode)
        {
            option.activatedMode = activatedMode;
            return this;
        }

        public Builder setActivatedTime(Date activatedTime)
        {
            option.activatedTime = activatedTime;
            return this;
        }

        public Builder setChargeId(int chargeId)
        {
            option.chargeId = chargeId;
            return this;
        }

        public Builder setContractId(int contractId)
        {
            option.contractId = contractId;
            return this;
        }

        public Builder setDeactivatedTime(Date deactivatedTime)
        {
            option.deactivatedTime = deactivatedTime;
            return this;
        }

        public Builder setOptionComment(String optionComment)
        {
            option.optionComment = optionComment;
            return this;
        }

        public Builder setOptionId(int optionId)
        {
            option.optionId = optionId;
            return this;
        }

        public Builder setOptionTitle(String optionTitle)
        {
            option.optionTitle = optionTitle;
            return this;
        }

        public Builder setSum(BigDecimal sum)
        {
            option.sum = sum;
            return this;
        }

        public Builder setTimeFrom(Date timeFrom)
        {
            option.timeFrom = timeFrom;
            return this;
        }

        public Builder setTimeTo(Date timeTo)
        {
            option.timeTo = timeTo;
            return this;
        }

        public Builder setUserId(int userId)
        {
            option.userId = userId;
            return this;
        }

        public Builder setUserTitle(String userTitle)
        {
            option.userTitle = userTitle;
            return this;
        }

        /**
         * Returns the instance built so far, and the finally block then drops the Builder's
         * reference to it, so each Builder yields one object: a second build() returns null, and
         * any setter called afterwards throws NullPointerException on the cleared field.
         */
        public ContractTariffOption build()
        {
            try
            {
                return option;
            }
            finally
            {
                // Runs after the return value is already fixed, so the caller still receives the
                // instance even though the field is now null.
                option = null;
            }
        }
    }
}
