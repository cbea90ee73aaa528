/*
 * A JAXB request wrapper for the setContractLabelIds operation, carrying a contract id and the
 * list of label ids to assign. Fields are bound directly, the element order is fixed by propOrder,
 * and both elements use the empty namespace.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@SuppressWarnings("all")
@XmlRootElement(name = "setContractLabelIds", namespace = "http://service.common.label.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setContractLabelIds", namespace = "http://service.common.label.contract.kernel.bgbilling.seltevo.ru/", propOrder = {"contractId", "contractLabelsIds"
})
public class SetContractLabelIds {

    @XmlElement(name = "contractId", namespace = "")
    private int contractId;
    // The element name contractLabelsIds matches the WebParam name declared on the service method,
    // not the Java parameter name.
    @XmlElement(name = "contractLabelsIds", namespace = "")
    private List<Integer> contractLabelsIds;

    public int getContractId() {
        return this.contractId;
    }

    public void setContractId(int newContractId) {
        this.contractId = newContractId;
    }

    public List<Integer> getContractLabelsIds() {
        return this.contractLabelsIds;
    }

    public void setContractLabelsIds(List<Integer> newContractLabelsIds) {
        this.contractLabelsIds = newContractLabelsIds;
    }
}
