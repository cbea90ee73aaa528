/*
 * Binds the contractList XML element to ten fields through JAXB field access, so the mapping reads
 * and writes the fields directly and ignores the getters and setters. The root element sits in the
 * service namespace, but each child element is unqualified because its namespace is empty. The
 * accessors only store and return values: a caller fills the bean before marshalling or reads it
 * after unmarshalling.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * propOrder lists Java field names, not element names, and must name every bound field. Adding a
 * field without listing it, or renaming a field without updating the list, makes JAXB reject the
 * class when the context is built.
 */
@XmlRootElement(
    name = "contractList",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "contractList",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/",
    propOrder = {"contractId", "title", "comment", "fc", "groupMask", "entityFilter", "subContracts", "closed", "hidden", "page"}
)
public class ContractList {

    // Primitive fields such as this one are always written, and they read back as 0 when the
    // element is absent. A zero id and a missing one therefore look the same.
    @XmlElement(name = "contractId", namespace = "")
    private int contractId;

    @XmlElement(name = "title", namespace = "")
    private String title;

    @XmlElement(name = "comment", namespace = "")
    private String comment;

    @XmlElement(name = "fc", namespace = "")
    private int fc;

    @XmlElement(name = "groupMask", namespace = "")
    private long groupMask;

    // Each list member becomes its own repeated entityFilter element, with no wrapper element; a
    // null or an empty list writes nothing.
    @XmlElement(name = "entityFilter", namespace = "")
    private List<FilterEntityAttr> entityFilter;

    // A missing boolean element unmarshals as false, the same as an explicit false.
    @XmlElement(name = "subContracts", namespace = "")
    private boolean subContracts;

    @XmlElement(name = "closed", namespace = "")
    private boolean closed;

    @XmlElement(name = "hidden", namespace = "")
    private boolean hidden;

    @XmlElement(name = "page", namespace = "")
    private Page page;

    public int getContractId() {
        return this.contractId;
    }

    public void setContractId(int value) {
        this.contractId = value;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public int getFc() {
        return this.fc;
    }

    public void setFc(int value) {
        this.fc = value;
    }

    public long getGroupMask() {
        return this.groupMask;
    }

    public void setGroupMask(long value) {
        this.groupMask = value;
    }

    // Returns the list the bean holds, not a copy, so changes made through it alter what is
    // marshalled.
    public List<FilterEntityAttr> getEntityFilter() {
        return this.entityFilter;
    }

    public void setEntityFilter(List<FilterEntityAttr> value) {
        this.entityFilter = value;
    }

    public boolean isSubContracts() {
        return this.subContracts;
    }

    public void setSubContracts(boolean value) {
        this.subContracts = value;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setClosed(boolean value) {
        this.closed = value;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }

    public Page getPage() {
        return this.page;
    }

    public void setPage(Page value) {
        this.page = value;
    }
}
