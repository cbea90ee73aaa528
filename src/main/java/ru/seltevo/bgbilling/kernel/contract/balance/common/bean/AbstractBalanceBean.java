package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Общие данные платежа и расхода: договор, тип, дата, сумма, комментарий, пользователь и время
 * изменения.
 */
public abstract class AbstractBalanceBean
    extends Id
    implements Serializable
{
    private int contractId;

    private int typeId;

    private Date date;

    private BigDecimal sum;

    private String comment;

    private int userId;

    private Date timeChange;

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
    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    @XmlAttribute
    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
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

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    @XmlAttribute
    public Date getTimeChange()
    {
        return timeChange;
    }

    public void setTimeChange( Date timeChange )
    {
        this.timeChange = timeChange;
    }

    @Override
    public String toString()
    {
        return "id=" + id + "; contractId=" + contractId + "; typeId=" + typeId + "; date=" + date + "; sum=" + sum
               + "; userId=" + userId + "; comment=" + comment;
    }
}
