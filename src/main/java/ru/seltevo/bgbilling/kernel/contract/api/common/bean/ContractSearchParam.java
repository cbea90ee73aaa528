/*
 * Collects the criteria of a contract search: id, title, comment and face type, a set of label
 * ids, entity attribute filters, four visibility and matching flags, and a page. Scalar values and
 * flags are marked as XML attributes, while the label set, the filter list and the page have plain
 * getters. Every setter returns this, so a whole search can be assembled in one chained
 * expression.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

public class ContractSearchParam {

    /**
     * Unset fields keep Java defaults: 0 for the ids and face type, false for the flags, and null
     * for strings, collections and the page, so readers see null rather than an empty collection
     * when nothing was set.
     */
    private int contractId;
    private String contractTitle;
    private String contractComment;
    private int faceType;
    private Set<Integer> contractLabelsIds;

    private List<FilterEntityAttr> entityFilter;

    private boolean showSubContracts;
    private boolean showClosed;
    private boolean showHidden;
    private boolean inAllLabels;

    private Page page;

    @XmlAttribute
    public int getContractId() {
        return contractId;
    }

    @XmlAttribute
    public String getContractTitle() {
        return contractTitle;
    }

    @XmlAttribute
    public String getContractComment() {
        return contractComment;
    }

    @XmlAttribute
    public int getFaceType() {
        return faceType;
    }

    /**
     * Returns the stored set itself, and setContractLabelsIds stores the caller's set as given, so
     * both sides share one instance.
     */
    public Set<Integer> getContractLabelsIds() {
        return contractLabelsIds;
    }

    /**
     * The filter list is likewise handed over and returned as the same instance, with no copy in
     * either direction.
     */
    public List<FilterEntityAttr> getEntityFilter() {
        return entityFilter;
    }

    @XmlAttribute
    public boolean isShowSubContracts() {
        return showSubContracts;
    }

    @XmlAttribute
    public boolean isShowClosed() {
        return showClosed;
    }

    @XmlAttribute
    public boolean isShowHidden() {
        return showHidden;
    }

    @XmlAttribute
    public boolean isInAllLabels() {
        return inAllLabels;
    }

    public Page getPage() {
        return page;
    }

    public ContractSearchParam setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public ContractSearchParam setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
        return this;
    }

    public ContractSearchParam setContractComment(String contractComment) {
        this.contractComment = contractComment;
        return this;
    }

    public ContractSearchParam setFaceType(int faceType) {
        this.faceType = faceType;
        return this;
    }

    public ContractSearchParam setContractLabelsIds(Set<Integer> contractLabelsIds) {
        this.contractLabelsIds = contractLabelsIds;
        return this;
    }


    public ContractSearchParam setEntityFilter(List<FilterEntityAttr> entityFilter) {
        this.entityFilter = entityFilter;
        return this;
    }

    public ContractSearchParam setShowSubContracts(boolean showSubContracts) {
        this.showSubContracts = showSubContracts;
        return this;
    }

    public ContractSearchParam setShowClosed(boolean showClosed) {
        this.showClosed = showClosed;
        return this;
    }

    public ContractSearchParam setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public ContractSearchParam setInAllLabels(boolean inAllLabels) {
        this.inAllLabels = inAllLabels;
        return this;
    }

    /**
     * The page is stored as given; the search has no page of its own until one is set.
     */
    public ContractSearchParam setPage(Page page) {
        this.page = page;
        return this;
    }
}
