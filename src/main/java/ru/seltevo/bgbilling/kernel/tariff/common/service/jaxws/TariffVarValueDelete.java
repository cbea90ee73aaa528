/*
 * Request wrapper for tariffVarValueDelete: the whole TariffVarValue bean travels as one
 * unqualified tariffVarValue element, whose inner layout comes from that bean's own JAXB mapping,
 * not from this class.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;

@XmlRootElement(
    name = "tariffVarValueDelete",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "tariffVarValueDelete",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class TariffVarValueDelete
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
        // Unlike the id-only wrappers, the value here is an object, so a request without the
        // element leaves it null and this getter returns null.
        return this.tariffVarValue;
    }

    public void setTariffVarValue( TariffVarValue tariffVarValue )
    {
        this.tariffVarValue = tariffVarValue;
    }
}
