/*
 * Bean for one status-change log entry of a contract or object. It holds the status id, the user
 * who made the change, a date, a comment, and the start and end times of that status in date1 and
 * date2. Its getters are exposed as XML attributes. Builder sets fields directly and can produce
 * only one object.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

public class ContractStatusLog extends Id {
    private int status;
    /**
     * Read by the status log table, which looks this id up in the user directory to show the
     * user's name.
     */
    private int userId;
    private Date date;
    /**
     * Starts empty rather than null.
     */
    private String comment = "";
    private int contractId;
    private int objectId;
    /**
     * Время смены на этот статус
     */
    private Date date1;
    /**
     * Время смены на другой статус
     */
    private Date date2;

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlAttribute
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @XmlAttribute
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @XmlAttribute
    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    @XmlAttribute
    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    @XmlAttribute
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @XmlAttribute
    public Date getDate2() {
        return date2;
    }

    public void setDate2(Date date2) {
        this.date2 = date2;
    }

    @XmlAttribute
    public Date getDate1() {
        return date1;
    }

    public void setDate1(Date date1) {
        this.date1 = date1;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fills a single ContractStatusLog through direct field writes, skipping the void setters.
     */
    public static class Builder{

        private ContractStatusLog log = new ContractStatusLog();

        private Builder() {}

        public Builder setId(int id) {
            log.id = id;
            return this;
        }

        public Builder setContractId(int contractId) {
            log.contractId = contractId;
            return this;
        }

        public Builder setObjectId(int objectId) {
            log.objectId = objectId;
            return this;
        }

        public Builder setStatus(int status) {
            log.status = status;
            return this;
        }

        public Builder setDate(Date date) {
            log.date = date;
            return this;
        }

        public Builder setDate1(Date date1) {
            log.date1 = date1;
            return this;
        }

        public Builder setDate2(Date date2) {
            log.date2 = date2;
            return this;
        }

        public Builder setUserId(int userId) {
            log.userId = userId;
            return this;
        }

        public Builder setComment(String comment) {
            log.comment = comment;
            return this;
        }

        /**
         * The finally block drops the held entry after returning it. A second build returns null,
         * and any setter called after build throws NullPointerException.
         */
        public ContractStatusLog build(){
            try {
                return log;
            } finally{
                log = null;
            }
        }

    }

}
