/*
 * Carries one SearchResult as the JAXB root searchContractListResponse. Its shape matches the
 * by-parameter response class in this package and differs only in root element and type name.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.SearchResult;

@XmlRootElement(name = "searchContractListResponse", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchContractListResponse", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
public class SearchContractListResponse {

    /**
     * Bound by field access to the unqualified child element return. The leading underscore only
     * avoids the Java keyword.
     */
    @XmlElement(name = "return", namespace = "")
    private SearchResult _return;

    /**
     *
     * @return
     *     returns SearchResult
     */
    public SearchResult getReturn() {
        return this._return;
    }

    /**
     *
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(SearchResult _return) {
        this._return = _return;
    }

}
