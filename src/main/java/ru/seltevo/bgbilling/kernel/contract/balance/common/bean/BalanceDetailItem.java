package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Строка детализации баланса.
 * Типы: 1 - наработка, 3 - платёж, 4 - расход, 9 - возврат, 5 - установка резерва, 6 - снятие
 * резерва, 7 - входящий остаток месяца, 8 - исходящий остаток.
 */
public class BalanceDetailItem
    implements Serializable, Comparable<BalanceDetailItem>
{
    public static final int TYPE_ACCOUNT = 1;
    public static final int TYPE_PAYMENT = 3;
    public static final int TYPE_CHARGE = 4;
    public static final int TYPE_RESERVE_SET = 5;
    public static final int TYPE_RESERVE_CLOSE = 6;
    public static final int TYPE_INCOMING = 7;
    public static final int TYPE_OUTGOING = 8;
    public static final int TYPE_PAYBACK = 9;

    private int type;

    private Date date;

    /**
     * Сумма операции (положительная).
     */
    private BigDecimal sum = BigDecimal.ZERO;

    /**
     * Остаток после операции.
     */
    private BigDecimal sumAfterChange;

    private String comment = "";

    private String contractTitle = "";

    private String typeTitle = "";

    public BalanceDetailItem()
    {
    }

    /**
     * Входящий (7) или исходящий (8) остаток.
     */
    public BalanceDetailItem( int type, Date date, BigDecimal sum )
    {
        this.type = type;
        this.date = date;
        this.sum = sum;
        this.sumAfterChange = sum;
        this.typeTitle = type == TYPE_INCOMING ? "Входящий остаток" : "Исходящий остаток";
    }

    /**
     * Установка (5) или снятие (6) резерва.
     */
    public BalanceDetailItem( Reserve reserve, int type, String contractTitle, String typeTitle )
    {
        this.type = type;
        this.date = type == TYPE_RESERVE_SET ? reserve.getPeriod().getDateFrom() : reserve.getDateClose();
        this.sum = reserve.getSum();
        this.comment = reserve.getComment();
        this.contractTitle = contractTitle;
        this.typeTitle = ( type == TYPE_RESERVE_SET ? "Резерв: " : "Снятие резерва: " ) + typeTitle;
    }

    public BalanceDetailItem( Charge charge, String contractTitle, String typeTitle )
    {
        this.type = charge.isPayback() ? TYPE_PAYBACK : TYPE_CHARGE;
        this.date = charge.getDate();
        this.sum = charge.getSum();
        this.comment = charge.getComment();
        this.contractTitle = contractTitle;
        this.typeTitle = ( charge.isPayback() ? "Возврат: " : "Расход: " ) + typeTitle;
    }

    public BalanceDetailItem( Payment payment, String contractTitle, String typeTitle )
    {
        this.type = TYPE_PAYMENT;
        this.date = payment.getDate();
        this.sum = payment.getSum();
        this.comment = payment.getComment();
        this.contractTitle = contractTitle;
        this.typeTitle = "Приход: " + typeTitle;
    }

    public BalanceDetailItem( ContractAccount account, String contractTitle, String typeTitle )
    {
        this.type = TYPE_ACCOUNT;
        this.date = account.getDate();
        this.sum = account.getSum();
        this.comment = "";
        this.contractTitle = contractTitle;
        this.typeTitle = "Наработка: " + typeTitle;
    }

    /**
     * Установить остаток после операции по остатку до неё и вернуть его.
     */
    public BigDecimal toSetSumAfterChange( BigDecimal before )
    {
        BigDecimal value = sum == null ? BigDecimal.ZERO : sum;
        switch( type )
        {
            case TYPE_PAYMENT:
            case TYPE_RESERVE_CLOSE:
                sumAfterChange = before.add( value );
                break;
            case TYPE_ACCOUNT:
            case TYPE_CHARGE:
            case TYPE_PAYBACK:
            case TYPE_RESERVE_SET:
                sumAfterChange = before.subtract( value );
                break;
            default:
                sumAfterChange = before;
        }
        return sumAfterChange;
    }

    @XmlAttribute
    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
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

    @XmlAttribute
    public BigDecimal getSumAfterChange()
    {
        return sumAfterChange;
    }

    public void setSumAfterChange( BigDecimal sumAfterChange )
    {
        this.sumAfterChange = sumAfterChange;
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
    public String getContractTitle()
    {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
    }

    @XmlAttribute
    public String getTypeTitle()
    {
        return typeTitle;
    }

    public void setTypeTitle( String typeTitle )
    {
        this.typeTitle = typeTitle;
    }

    /**
     * По дате (без даты - в начало).
     */
    @Override
    public int compareTo( BalanceDetailItem o )
    {
        if( date == null || o.date == null )
        {
            return date == o.date ? 0 : ( date == null ? -1 : 1 );
        }
        return date.compareTo( o.date );
    }
}
