/*
 * Request wrapper for updateTariffLabelTreeItem, carrying one TariffLabelItem bean as the
 * unqualified tariffLabelItem element; the bean's own JAXB mapping decides its inner XML.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;

@XmlRootElement(
    name = "updateTariffLabelTreeItem",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "updateTariffLabelTreeItem",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class UpdateTariffLabelTreeItem
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "tariffLabelItem",
        namespace = ""
    )
    private TariffLabelItem tariffLabelItem;

    // *************************************************** Getters and setters

    public TariffLabelItem getTariffLabelItem()
    {
        // Gives back the unmarshalled item, or null when the request had no tariffLabelItem
        // element; this class carries only the request side, and the operation's int result is not
        // held here.
        return this.tariffLabelItem;
    }

    public void setTariffLabelItem( TariffLabelItem tariffLabelItem )
    {
        this.tariffLabelItem = tariffLabelItem;
    }
}
