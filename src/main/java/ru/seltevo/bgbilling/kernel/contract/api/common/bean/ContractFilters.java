/*
 * Carries the criteria for a contract search as a JAXB root element, with each criterion written
 * as a child element through the annotated getters. Values are set either with the chainable
 * setters on the bean itself or through Builder, which fills a new instance and gives it up on
 * build. Fields start at 0, null, -1, 0 and false until set.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ContractFilters {

    private int contractId = 0;
    private String title = null;
    private String comment = null;
    /**
     * -1 matches neither of the face codes 0 and 1 documented on Builder.setFaceType.
     */
    private int faceType = -1;
    /**
     * Bit mask of contract groups, 0 until set.
     */
    private long groupMask = 0L;
    /**
     * These three flags default to false; the setters on both the bean and the builder store the
     * value as given.
     */
    private boolean subContracts = false;
    private boolean closed = false;
    private boolean hidden = false;

    @XmlElement
    public int getContractId() {
        return contractId;
    }

    /**
     * Returns this, so a filter can be configured in one chained expression without the builder.
     */
    public ContractFilters setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }


    @XmlElement
    public String getTitle() {
        return title;
    }

    public ContractFilters setTitle(String title) {
        this.title = title;
        return this;
    }


    @XmlElement
    public String getComment() {
        return comment;
    }

    public ContractFilters setComment(String comment) {
        this.comment = comment;
        return this;
    }


    @XmlElement
    public int getFaceType() {
        return faceType;
    }

    public ContractFilters setFaceType(int faceType) {
        this.faceType = faceType;
        return this;
    }


    @XmlElement
    public long getGroupMask() {
        return groupMask;
    }

    public ContractFilters setGroupMask(long groupMask) {
        this.groupMask = groupMask;
        return this;
    }


    @XmlElement
    public boolean isSubContracts() {
        return subContracts;
    }

    public ContractFilters setSubContracts(boolean subContracts) {
        this.subContracts = subContracts;
        return this;
    }


    @XmlElement
    public boolean isClosed() {
        return closed;
    }

    public ContractFilters setClosed(boolean closed) {
        this.closed = closed;
        return this;
    }


    @XmlElement
    public boolean isHidden() {
        return hidden;
    }

    public ContractFilters setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Билдер фильтра договоров
     */
    public static class Builder {

        private ContractFilters filters;


        /**
         * Private, so builder() is the only way to get a builder; each builder starts with its own
         * new ContractFilters.
         */
        private Builder() {
            filters = new ContractFilters();
        }


        /**
         * Builder setters write fields directly and return the builder for chaining. Once build
         * has run they throw NullPointerException, because filters is then null.
         */
        public Builder setContractId(int contractId) {
            filters.contractId = contractId;
            return this;
        }


        /**
         * Составное наименование контракта.
         */
        public Builder setTitle(String title) {
            filters.title = title;
            return this;
        }


        /**
         * фильтр по комментарию контракта.
         */
        public Builder setComment(String comment) {
            filters.comment = comment;
            return this;
        }


        /**
         * тип лица
         * <p>
         * 0 - физ
         * 1 - юр
         */
        public Builder setFaceType(int faceType) {
            filters.faceType = faceType;
            return this;
        }


        /**
         * битовая маска группы контракта.
         */
        public Builder setGroupMask(long groupMask) {
            filters.groupMask = groupMask;
            return this;
        }


        public Builder setSubContracts(boolean subContracts) {
            filters.subContracts = subContracts;
            return this;
        }


        public Builder setClosed(boolean closed) {
            filters.closed = closed;
            return this;
        }


        public Builder setHidden(boolean hidden) {
            filters.hidden = hidden;
            return this;
        }


        public ContractFilters build() {
            //закрываем билдер
            ContractFilters result = filters;
            // Clearing the reference makes the result the caller's alone: later setter calls on
            // this builder throw NullPointerException, and a second build returns null instead of
            // the same object.
            filters = null;

            return result;
        }
    }
}
