/*
 * JAXB bean for the SOAP fault detail named Exception in the service namespace. With field access,
 * the single message field is what gets marshalled; the getter and setter only expose it.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@SuppressWarnings( "all" )
@XmlRootElement( name = "Exception", namespace = "http://service.common.web.admin.kernel.bgbilling.seltevo.ru/" )
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "Exception", namespace = "http://service.common.web.admin.kernel.bgbilling.seltevo.ru/" )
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
