/*
 * Binds the searchContractByObjectParameterResponse element to a single SearchResult under the
 * unqualified child name return.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.SearchResult;

@XmlRootElement(
    name = "searchContractByObjectParameterResponse",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "searchContractByObjectParameterResponse",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
public class SearchContractByObjectParameterResponse {

    /**
     * The underscore avoids the reserved word return, while the XmlElement name restores it on the
     * wire. A null result writes no child.
     */
    @XmlElement(
        name = "return",
        namespace = ""
    )
    private SearchResult _return;

    public SearchResult getReturn() {
        return this._return;
    }

    public void setReturn(SearchResult value) {
        this._return = value;
    }
}
