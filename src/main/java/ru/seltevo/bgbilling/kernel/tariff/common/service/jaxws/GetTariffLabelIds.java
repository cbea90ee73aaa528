/*
 * Request wrapper for the getTariffLabelIds operation; JAXB reads the plan id from an unqualified
 * tariffPlanId child element straight into the private field, since field access is chosen and the
 * accessors play no part in the binding.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The namespace is the package of TariffService reversed,
 * service.common.tariff.kernel.bgbilling.seltevo.ru, which is the JAX-WS default.
 */
@XmlRootElement(
    name = "getTariffLabelIds",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getTariffLabelIds",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class GetTariffLabelIds
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "tariffPlanId",
        namespace = ""
    )
    private int tariffPlanId;

    // *************************************************** Getters and setters

    public int getTariffPlanId()
    {
        return this.tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
    }
}
