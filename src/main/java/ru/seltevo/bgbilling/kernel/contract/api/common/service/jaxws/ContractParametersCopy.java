/*
 * Binds the contractParametersCopy element to a source contract id, a target contract id, a set of
 * parameter ids and a mode string, written in that order. The accessors store and return values
 * exactly as given.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Set;

@XmlRootElement(
    name = "contractParametersCopy",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "contractParametersCopy",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/",
    propOrder = {"fromContractId", "toContractId", "parameterIds", "mode"}
)
public class ContractParametersCopy {

    // Both contract ids are primitives, so either one reads as 0 when its element is missing.
    @XmlElement(name = "fromContractId", namespace = "")
    private int fromContractId;

    @XmlElement(name = "toContractId", namespace = "")
    private int toContractId;

    // Each id becomes a repeated parameterIds element. Because the field is a Set, duplicate ids
    // in incoming XML collapse to one, and the output order follows the set's iteration order.
    @XmlElement(name = "parameterIds", namespace = "")
    private Set<Integer> parameterIds;

    @XmlElement(name = "mode", namespace = "")
    private String mode;

    public int getFromContractId() {
        return this.fromContractId;
    }

    public void setFromContractId(int value) {
        this.fromContractId = value;
    }

    public int getToContractId() {
        return this.toContractId;
    }

    public void setToContractId(int value) {
        this.toContractId = value;
    }

    // Returns the set the bean holds, not a copy.
    public Set<Integer> getParameterIds() {
        return this.parameterIds;
    }

    public void setParameterIds(Set<Integer> value) {
        this.parameterIds = value;
    }

    public String getMode() {
        return this.mode;
    }

    public void setMode(String value) {
        this.mode = value;
    }
}
