/*
 * Binds the searchContractByParameter element to one child, contractSearchParam, of type
 * ContractSearchParam. Its shape is identical to SearchContractByObjectParameter, so only the root
 * element name distinguishes them.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;

@XmlRootElement(
    name = "searchContractByParameter",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "searchContractByParameter",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
public class SearchContractByParameter {

    /**
     * A null value leaves the child out when marshalling, and it stays null when the child is
     * absent on input.
     */
    @XmlElement(name = "contractSearchParam", namespace = "")
    private ContractSearchParam contractSearchParam;

    public ContractSearchParam getContractSearchParam() {
        return this.contractSearchParam;
    }

    public void setContractSearchParam(ContractSearchParam value) {
        this.contractSearchParam = value;
    }
}
