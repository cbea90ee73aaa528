package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Сертификат для передачи клиенту: тип (для CertificateFactory) и закодированное (DER) содержимое.
 */
@XmlType(name = "certificateHolder")
public class CertificateHolder
{
    private String type;
    private byte[] encoded;

    public CertificateHolder()
    {
    }

    public CertificateHolder( Certificate certificate )
        throws CertificateEncodingException
    {
        this.type = certificate.getType();
        this.encoded = certificate.getEncoded();
    }

    @XmlAttribute
    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    @XmlElement
    public byte[] getEncoded()
    {
        return encoded;
    }

    public void setEncoded( byte[] encoded )
    {
        this.encoded = encoded;
    }
}
