/*
 * Response wrapper for tariffVarValueDelete, carrying the operation's int result back to the
 * client in a single element.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "tariffVarValueDeleteResponse",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "tariffVarValueDeleteResponse",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class TariffVarValueDeleteResponse
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "return",
        namespace = ""
    )
    private int _return;

    // *************************************************** Getters and setters

    public int getReturn()
    {
        // The field is named _return because return is a Java keyword; the XML element is still
        // called return, the JAX-WS default name for a result.
        return this._return;
    }

    public void setReturn( int value )
    {
        this._return = value;
    }
}
