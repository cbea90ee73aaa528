/*
 * Binds the contractObjectStatusList element to two int ids and a date, written in the order
 * contractId, objectId, date. The field layout matches ContractObjectStatusOnDate exactly, so only
 * the root element name tells the two apart on the wire.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

@XmlRootElement(
    name = "contractObjectStatusList",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "contractObjectStatusList",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/",
    propOrder = {"contractId", "objectId", "date"}
)
public class ContractObjectStatusList {

    // Absent id elements unmarshal as 0, and ints are always written on output.
    @XmlElement(name = "contractId", namespace = "")
    private int contractId;

    @XmlElement(name = "objectId", namespace = "")
    private int objectId;

    // JAXB maps java.util.Date to xs:dateTime. A null date is omitted when marshalling and stays
    // null when the element is absent.
    @XmlElement(name = "date", namespace = "")
    private Date date;

    public int getContractId() {
        return this.contractId;
    }

    public void setContractId(int value) {
        this.contractId = value;
    }

    public int getObjectId() {
        return this.objectId;
    }

    public void setObjectId(int value) {
        this.objectId = value;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date value) {
        this.date = value;
    }
}
