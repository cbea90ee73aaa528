/*
 * Response wrapper for contractParameterGroupList, holding the List<KeyValue> from the service
 * method.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * FIELD access binds the private field, not the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractParameterGroupListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
@XmlRootElement(name = "contractParameterGroupListResponse", namespace = "http://service.common.pattern.contract.kernel.bgbilling.seltevo.ru/")
public class ContractParameterGroupListResponse {

    /**
     * Each list item is written as its own return element with no enclosing wrapper. A null list
     * and an empty list both produce no elements, so a receiver cannot tell them apart.
     */
    @XmlElement(name = "return", namespace = "")
    private List<KeyValue> _return;

    /**
     * 
     * @return
     *     returns List<KeyValue>
     */
    public List<KeyValue> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(List<KeyValue> _return) {
        this._return = _return;
    }

}
