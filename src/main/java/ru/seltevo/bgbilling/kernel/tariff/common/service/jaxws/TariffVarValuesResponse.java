/*
 * Response wrapper for tariffVarValues, holding the SearchResult returned by the service in the
 * return element.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.SearchResult;

@XmlRootElement(
    name = "tariffVarValuesResponse",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "tariffVarValuesResponse",
    namespace = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/"
)
public class TariffVarValuesResponse
{
    // ******************************************************* Instance fields

    @XmlElement(
        name = "return",
        namespace = ""
    )
    private SearchResult _return;

    // *************************************************** Getters and setters

    public SearchResult getReturn()
    {
        // The field is declared with a raw SearchResult, so this class fixes no item type; the
        // values are TariffVarValue only because the service signature says so, and the underscore
        // avoids the reserved word return.
        return this._return;
    }

    public void setReturn( SearchResult _return )
    {
        this._return = _return;
    }
}
