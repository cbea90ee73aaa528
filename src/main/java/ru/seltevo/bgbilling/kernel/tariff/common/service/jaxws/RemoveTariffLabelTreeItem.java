/*
 * Request wrapper for removeTariffLabelTreeItem; it holds the id of one label tree item, read by
 * JAXB from the unqualified tariffLabelItemId child of the root element, and the field name
 * matches the @WebParam name in TariffService.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element and type share one name and namespace; renaming the operation in TariffService
 * without changing both here breaks the request mapping.
 */
@XmlRootElement(
    name = "removeTariffLabelTreeItem",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "removeTariffLabelTreeItem",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class RemoveTariffLabelTreeItem
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "tariffLabelItemId",
        namespace = ""
    )
    private int tariffLabelItemId;

    // *************************************************** Getters and setters

    public int getTariffLabelItemId()
    {
        return this.tariffLabelItemId;
    }

    public void setTariffLabelItemId( int tariffLabelItemId )
    {
        this.tariffLabelItemId = tariffLabelItemId;
    }
}
