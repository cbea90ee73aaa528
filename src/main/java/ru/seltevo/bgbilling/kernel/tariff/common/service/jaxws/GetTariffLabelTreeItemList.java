/*
 * Request wrapper for getTariffLabelTreeItemList, carrying the single plan id whose label tree
 * items are asked for; it has the same shape as the getTariffLabelIds wrapper but a distinct root
 * element name, which is what lets the endpoint tell the two calls apart.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "getTariffLabelTreeItemList",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "getTariffLabelTreeItemList",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class GetTariffLabelTreeItemList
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
        // A request without a tariffPlanId element yields 0 here, since an int cannot be null.
        return this.tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
    }
}
