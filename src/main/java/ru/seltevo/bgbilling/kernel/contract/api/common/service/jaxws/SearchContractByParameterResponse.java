/*
 * Holds one SearchResult for JAXB as the root element searchContractByParameterResponse in the
 * service namespace. Field access means JAXB binds the field itself, not the getter and setter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.SearchResult;

@XmlRootElement(name = "searchContractByParameterResponse", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchContractByParameterResponse", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
public class SearchContractByParameterResponse {

    /**
     * The element is named return with an empty namespace, so it appears unqualified inside the
     * qualified root. The underscore is there only because return is a Java keyword.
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
