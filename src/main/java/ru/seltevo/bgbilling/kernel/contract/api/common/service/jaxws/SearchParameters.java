/*
 * Binds two strings, data and searchImplementation, to the JAXB root element searchParameters in
 * the service namespace. The propOrder fixes their order in the XML, data first and then
 * searchImplementation, whatever order the fields are declared in.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Renaming a field also requires updating propOrder, because JAXB rejects a propOrder entry that
 * matches no property.
 */
@XmlRootElement(name = "searchParameters", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchParameters", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
    "data",
    "searchImplementation"
})
public class SearchParameters {

    // Both elements are unqualified and are read straight from the fields. Either one stays null
    // when it is absent from the incoming XML.
    @XmlElement(name = "data", namespace = "")
    private String data;
    @XmlElement(name = "searchImplementation", namespace = "")
    private String searchImplementation;

    /**
     *
     * @return
     *     returns String
     */
    public String getData() {
        return this.data;
    }

    /**
     *
     * @param data
     *     the value for the data property
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     *
     * @return
     *     returns String
     */
    public String getSearchImplementation() {
        return this.searchImplementation;
    }

    /**
     *
     * @param searchImplementation
     *     the value for the searchImplementation property
     */
    public void setSearchImplementation(String searchImplementation) {
        this.searchImplementation = searchImplementation;
    }

}
