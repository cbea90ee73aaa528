package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.Id;

/**
 * Дополнительная информация платежа (ключ - значение).
 */
public class PaymentInfo
    extends Id
    implements Serializable
{
    private int paymentId;

    private Map<String, String> info = new HashMap<>();

    public PaymentInfo()
    {
    }

    public PaymentInfo( int paymentId )
    {
        this.paymentId = paymentId;
    }

    public PaymentInfo( int id, int paymentId )
    {
        super( id );
        this.paymentId = paymentId;
    }

    @XmlAttribute
    public int getPaymentId()
    {
        return paymentId;
    }

    public void setPaymentId( int paymentId )
    {
        this.paymentId = paymentId;
    }

    public Map<String, String> getInfo()
    {
        return info;
    }

    public void setInfo( Map<String, String> info )
    {
        this.info = info;
    }
}
