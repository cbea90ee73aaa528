package ru.seltevo.bgbilling.kernel.admin.license.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType( XmlAccessType.FIELD )
@XmlType(name = "Exception", namespace = "http://service.common.license.admin.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "Exception", namespace = "http://service.common.license.admin.kernel.bgbilling.seltevo.ru/")
public class ExceptionBean
{
    private String message;

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }
}
