/*
 * A JAXB request wrapper for the setContractLabelTreeItemList operation, carrying a contract id
 * followed by a list of label tree nodes. Fields are bound directly in propOrder order, both
 * elements sit in the empty namespace, and each list entry is marshalled as a ContractLabelItem
 * with that class's XML attributes.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;

@SuppressWarnings("all")
@XmlRootElement(name = "setContractLabelTreeItemList", namespace = "http://service.common.label.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setContractLabelTreeItemList", namespace = "http://service.common.label.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
        "contractId", "contractLabelItems"
})
public class SetContractLabelTreeItemList {

    @XmlElement(name = "contractId", namespace = "")
    private int contractId;
    // Each entry is a full ContractLabelItem, so its parent id, type, selection and other
    // attributes come with it.
    @XmlElement(name = "contractLabelItems", namespace = "")
    private List<ContractLabelItem> contractLabelItems;

    public int getContractId() {
        return this.contractId;
    }

    public void setContractId(int newContractId) {
        this.contractId = newContractId;
    }

    public List<ContractLabelItem> getContractLabelItems() {
        return this.contractLabelItems;
    }

    public void setContractLabelItems(List<ContractLabelItem> newContractLabelItems) {
        this.contractLabelItems = newContractLabelItems;
    }
}
