/*
 * Request wrapper for setTariffLabelTreeItemList, carrying a plan id and the list of label tree
 * items for that plan; propOrder puts tariffPlanId before items, the order of the parameters in
 * TariffService.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;

@XmlRootElement(
    name = "setTariffLabelTreeItemList",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "setTariffLabelTreeItemList",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/",
    propOrder = {
        "tariffPlanId",
        "items"
    }
)
public class SetTariffLabelTreeItemList
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "tariffPlanId",
        namespace = ""
    )
    private int tariffPlanId;

    // Without @XmlElementWrapper each item appears as its own repeated items element directly
    // under the root; the field has no initializer, so a message with no items elements can leave
    // it null rather than empty.
    @XmlElement(
        name = "items",
        namespace = ""
    )
    private List<TariffLabelItem> items;

    // *************************************************** Getters and setters

    public int getTariffPlanId()
    {
        return this.tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
    }

    public List<TariffLabelItem> getItems()
    {
        return this.items;
    }

    public void setItems( List<TariffLabelItem> items )
    {
        this.items = items;
    }
}
