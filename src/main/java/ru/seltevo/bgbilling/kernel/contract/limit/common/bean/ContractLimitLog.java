/*
 * Holds one entry of a contract's limit-change history and exposes it to JAXB through annotated
 * getters. It can be filled through plain setters or through a chained single-use Builder. Most
 * properties are written as XML attributes, while the comment becomes a child element.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

public class ContractLimitLog
    extends Id
{
    private int contractId = 0;                     // Ид контракта
    private Date date = null;                       // Дата и время
    private int userId = 0;                         // Ид пользователя
    private String userName = null;                 // Наименование пользователя
    private BigDecimal limitValue = null;           // Значение лимита
    private String comment = null;                  // Комментарий
    private int days = 0;                           // Количество дней лимита

    public ContractLimitLog()
    {
    }

    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    @XmlAttribute
    public Date getDate()
    {
        return date;
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    @XmlAttribute
    public String getUserName()
    {
        return userName;
    }

    @XmlAttribute
    public BigDecimal getLimitValue()
    {
        return limitValue;
    }

    @XmlElement
    public String getComment()
    {
        return comment;
    }

    @XmlAttribute
    public int getDays()
    {
        return days;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setLimitValue(BigDecimal limitValue)
    {
        this.limitValue = limitValue;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setDays(int days)
    {
        this.days = days;
    }

    /**
     * Each call starts a fresh builder with a new empty log, so builders never share an instance.
     */
    public static Builder builder()
    {
        return new Builder();
    }


    /**
     * Fills one private instance in place, and each setter returns the builder so calls can be
     * chained. Build hands over that same instance.
     */
    public static class Builder
    {
        private ContractLimitLog log = new ContractLimitLog();

        private Builder()
        {
        }

        /**
         * Writes the id inherited from Id, which has no setter on this class.
         */
        public Builder setId(int value)
        {
            log.id = value;
            return this;
        }

        public Builder setContractId(int contractId)
        {
            log.contractId =contractId;
            return this;
        }

        public Builder setDate(Date date)
        {
            log.date = date;
            return this;
        }

        public Builder setUserId(int userId)
        {
            log.userId = userId;
            return this;
        }

        public Builder setUserName(String userName)
        {
            log.userName = userName;
            return this;
        }

        public Builder setLimitValue(BigDecimal limitValue)
        {
            log.limitValue = limitValue;
            return this;
        }

        public Builder setComment(String comment)
        {
            log.comment = comment;
            return this;
        }

        public Builder setDays(int days)
        {
            log.days = days;
            return this;
        }

        /**
         * Returns the built object, then clears the builder's reference in the finally block, so
         * the builder can be used once only. A second build returns null, and any setter called
         * afterwards throws NullPointerException instead of changing an object already handed out.
         */
        public ContractLimitLog build()
        {
            try
            {
                return log;
            }
            finally
            {
                log = null;
            }
        }
    }
}
