/*
 * Request wrapper for tariffVarValueSet, holding one TariffVarValue bean under the unqualified
 * tariffVarValue element; it mirrors the delete wrapper field for field, so only the root element
 * name separates a set from a delete.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;

@XmlRootElement(
    name = "tariffVarValueSet",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "tariffVarValueSet",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class TariffVarValueSet
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "tariffVarValue",
        namespace = ""
    )
    private TariffVarValue tariffVarValue;

    // *************************************************** Getters and setters

    public TariffVarValue getTariffVarValue()
    {
        // Returns whatever JAXB unmarshalled, or null when the element was absent; nothing here
        // checks the bean.
        return this.tariffVarValue;
    }

    public void setTariffVarValue( TariffVarValue tariffVarValue )
    {
        this.tariffVarValue = tariffVarValue;
    }
}
