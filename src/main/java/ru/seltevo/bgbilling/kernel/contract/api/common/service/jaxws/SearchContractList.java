/*
 * Wraps a single ContractSearchParam as the JAXB root element searchContractList in the service
 * namespace. JAXB binds it through the field rather than the accessors.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;

@XmlRootElement(name = "searchContractList", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchContractList", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
public class SearchContractList {

    /**
     * Written as an unqualified contractSearchParam child. A null value leaves the element out
     * when JAXB marshals the object.
     */
    @XmlElement(name = "contractSearchParam", namespace = "")
    private ContractSearchParam contractSearchParam;

    public ContractSearchParam getContractSearchParam() {
        return contractSearchParam;
    }

    public void setContractSearchParam(ContractSearchParam contractSearchParam) {
        this.contractSearchParam = contractSearchParam;
    }
}
