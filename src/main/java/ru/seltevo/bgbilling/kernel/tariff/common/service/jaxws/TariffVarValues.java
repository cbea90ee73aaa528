/*
 * Request wrapper for tariffVarValues, carrying the id of a tariff variable and a Page for paging
 * its values; propOrder fixes tariffVarId before page, matching the parameter order in
 * TariffService.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.Page;

@XmlRootElement(
    name = "tariffVarValues",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "tariffVarValues",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/",
    propOrder = {
        "tariffVarId",
        "page"
    }
)
public class TariffVarValues
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "tariffVarId",
        namespace = ""
    )
    private int tariffVarId;

    // The page is an object and has no default here, so a request that leaves out the page element
    // delivers null to the service.
    @XmlElement(
        name = "page",
        namespace = ""
    )
    private Page page;

    // *************************************************** Getters and setters

    public int getTariffVarId()
    {
        return this.tariffVarId;
    }

    public void setTariffVarId( int tariffVarId )
    {
        this.tariffVarId = tariffVarId;
    }

    public Page getPage()
    {
        return this.page;
    }

    public void setPage( Page page )
    {
        this.page = page;
    }
}
