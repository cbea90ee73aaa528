/*
 * Bean for a payment transaction whose getters are marked as XML attributes for JAXB;
 * contractComment has no annotation. Defaults mark unset values: ids of -1, a zero sum, the CARD
 * type and empty parameters. Non-null dates are passed through TimeUtils.clear_MILLISECOND when
 * set. The parameters text holds newline-separated lines that subclasses can read with
 * getParameter. toString extends the parent's brace-closed text with the transaction fields.
 */
package ru.seltevo.bgbilling.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.ContractIdable;
import ru.seltevo.common.model.Id;

public class BGAbstractTransaction extends Id implements ContractIdable
{
    /**
     * -1 means no payment has been assigned; contractId uses the same rule.
     */
    private int paymentId = -1;
    private int contractId = -1;
    private Date createDate = null;
    private Date transactionDate = null;
    private String status = null;
    private String transactionId = null;
    private String contractTitle = null;
    private String contractComment = null;
    /**
     * Starts at zero instead of null, but setSum accepts null and toString prints that case as
     * null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private boolean autopayment = false;
    /**
     * Defaults to CARD when no type is set.
     */
    private BGTransactionType transactionType = BGTransactionType.CARD;
    /**
     * Newline-separated lines that getParameter scans; empty by default.
     */
    private String parameters = "";

    /**
     * Возвращается
     *
     * @return Идентификатор лицевого счета.
     */
    @Override
    @XmlAttribute
    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId)
    {
        this.contractId = contractId;
    }

    /**
     * Возвращется идентификатор платежа.
     *
     * @return Идентификатор платежа.
     */
    @XmlAttribute
    public int getPaymentId()
    {
        return paymentId;
    }

    public void setPaymentId( int paymentId)
    {
        this.paymentId = paymentId;
    }

    /**
     * Возвращается дата создания платежа.
     *
     * @return Дата создания платежа.
     */
    @XmlAttribute
    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate( Date createDate)
    {
        // Null is stored as it is and not passed to the TimeUtils helper.
        this.createDate = (createDate != null) ? TimeUtils.clear_MILLISECOND(createDate) : null;
    }

    /**
     * Возвращается дата транзакции.
     *
     * @return дата транзакции
     */
    @XmlAttribute
    public Date getTransactionDate()
    {
        return transactionDate;
    }

    public void setTransactionDate( Date transactionDate)
    {
        // Same normalisation as setCreateDate, with null kept as null.
        this.transactionDate = (transactionDate != null) ? TimeUtils.clear_MILLISECOND(transactionDate) : null;
    }

    /**
     * Возвращается идентификатор транзакции.
     *
     * @return идентификатор транзакции
     */
    @XmlAttribute
    public String getTransactionId()
    {
        return transactionId;
    }

    public void setTransactionId( String transactionId)
    {
        this.transactionId = transactionId;
    }

    /**
     * Возвращается заголовок лицевого счета.
     *
     * @return Заголовок лицевого счета.
     */
    @XmlAttribute
    public String getContractTitle()
    {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle)
    {
        this.contractTitle = contractTitle;
    }

    /**
     * Возвращается комментарий лицевого счета.
     *
     * @return комментарий лицевого счета
     */
    public String getContractComment()
    {
        return contractComment;
    }

    public void setContractComment( String contractComment)
    {
        this.contractComment = contractComment;
    }

    /**
     * Возвращается сумма платежа.
     *
     * @return Сумма платежа.
     */
    @XmlAttribute
    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum)
    {
        this.sum = sum;
    }

    /**
     * Возвращается статус платежа.
     *
     * @return Статус платежа.
     */
    @XmlAttribute
    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status)
    {
        this.status = status;
    }

    /**
     * Возвращается признак автоматического платежа.
     *
     * @return Признак автоматического платежа.
     */
    @XmlAttribute
    public boolean isAutopayment()
    {
        return autopayment;
    }

    public void setAutopayment( boolean autopayment)
    {
        this.autopayment = autopayment;
    }

    /**
     * Возвращается тип транзакции
     *
     * @return тип транзакции
     */
    @XmlAttribute
    public BGTransactionType getTransactionType()
    {
        return transactionType;
    }

    public void setTransactionType( BGTransactionType transactionType)
    {
        this.transactionType = transactionType;
    }

    /**
     * Возвращается параметры платежа.
     *
     * @return Параметры.
     */
    @XmlAttribute
    public String getParameters()
    {
        return parameters;
    }

    public void setParameters( String parameters)
    {
        this.parameters = parameters;
    }

    protected String getParameter( String parameters, String key)
    {
        // Returns "" when parameters is null or no line starts with the key.
        String value = "";
        if( parameters != null)
        {
            for( String pair : parameters.split("\n"))
            {
                // Matches by prefix, and the first matching line wins.
                if( pair.startsWith( key))
                {
                    // One character after the key is skipped as the separator and the rest is
                    // trimmed, so key "auth" on the line "auth= 77" gives "77".
                    value = pair.substring( key.length() + 1).trim();
                    break;
                }
            }
        }
        return value;
    }
    /**
     * Возвращается PAN карты.
     *
     * @return PAN карты.
     */
    public String getPan()
    {
        // Always empty at this level.
        return "";
    }

    /**
     * Возвращается cardholder name карты.
     *
     * @return cardholder name карты.
     */
    public String getCardholderName()
    {
        // Always empty at this level.
        return "";
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder( super.toString());
        // The last two characters of the parent's text are removed so more fields can be added;
        // the text is closed again with " }" at the end.
        buf.setLength( buf.length() - 2);

        buf.append( ", \"paymentId\" : ");
        buf.append( getPaymentId());

        buf.append( ", \"contractId\" : ");
        buf.append( getContractId());

        buf.append( ", \"contractTitle\" : ");
        buf.append( (contractTitle == null) ? "null" : "\"" + contractTitle + "\"");

        buf.append( ", \"createDate\" : ");
        buf.append( (createDate == null) ? "null" : "\"" + createDate + "\"");

        buf.append( ", \"transactionId\" : ");
        buf.append( getTransactionId());

        buf.append( ", \"transactionDate\" : ");
        buf.append( (transactionDate == null) ? "null" : "\"" + transactionDate + "\"");

        buf.append( ", \"sum\" : ");
        buf.append( (sum == null) ? "null" : "\"" + sum + "\"");

        buf.append( ", \"status\" : ");
        buf.append( (status == null) ? "null" : "\"" + status + "\"");

        buf.append( " }");

        return buf.toString();
    }
}
