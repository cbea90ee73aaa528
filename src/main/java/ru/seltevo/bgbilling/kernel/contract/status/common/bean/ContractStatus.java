/*
 * Status set on a contract, or on an object within it, for a date range, with a comment. Its
 * fluent setters return this. Builder writes fields straight into the one instance it holds, so
 * build hands back that same object each time. clone copies every field through the builder but
 * resets id to 0. toJson and fromJson convert to and from a JSONObject, with dates written as
 * dd.MM.yyyy strings, so the time of day is not kept.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import org.json.JSONObject;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.util.DebugUtils;

/**
 * Статус договора.
 */
public class ContractStatus
    extends Id
{
    private int contractId;

    /**
     * Defaults to 0 when no object is given.
     */
    private int objectId = 0;

    private int status;

    private Date dateFrom;

    private Date dateTo;

    /**
     * Starts as an empty string rather than null.
     */
    private String comment = "";

    public String getComment() {
        return comment;
    }

    public ContractStatus setComment(String comment) {
        this.comment = comment;
        return this;
    }

    @XmlAttribute
    public int getContractId() {
        return contractId;
    }

    public ContractStatus setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    /**
     * ID объекта, для которого установлен статус
     */

    @XmlAttribute
    public int getObjectId() {
        return objectId;
    }

    public ContractStatus setObjectId(int objectId) {
        this.objectId = objectId;
        return this;
    }

    /**
     * Дата начала статуса.
     */

    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }

    public ContractStatus setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    /**
     * Дата конца статуса.
     */

    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }

    public ContractStatus setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * ID статуса
     */

    @XmlAttribute
    public int getStatus(){
        return status;
    }

    public ContractStatus setStatus(int status){
        this.status = status;
        return this;
    }

    /**
     * The copy gets id 0 and shares the Date instances of the original, so changing a date object
     * in place affects both.
     */
    @Override
    public ContractStatus clone() {
        return ContractStatus.builder()
                .setContractId(contractId)
                .setObjectId(objectId)
                .setStatus(status)
                .setDateFrom(dateFrom)
                .setDateTo(dateTo)
                .setComment(comment)
                .setId(0)
                .build();
    }

    @Override
    public String toString(){
        return DebugUtils.dumpObject(this);
    }

    /**
     * Only the day of each date survives. A dateFrom at 14:30 on some day comes back from fromJson
     * at that day's start.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject()
            .put("id", id)
            .put("contractId", contractId)
            .put("objectId", objectId)
            .put("status", status)
            .put("dateFrom", TimeUtils.format(dateFrom, "dd.MM.yyyy"))
            .put("dateTo", TimeUtils.format(dateTo, "dd.MM.yyyy"))
            .put("comment", comment)
            ;
        return result;
    }

    /**
     * optInt gives 0 for a missing id or number, and optString gives an empty string for a missing
     * comment.
     */
    public static ContractStatus fromJson(JSONObject json) {
        ContractStatus contractStatus = ContractStatus.builder()
            .setId(json.optInt("id"))
            .setContractId(json.optInt("contractId"))
            .setObjectId(json.optInt("objectId"))
            .setStatus(json.optInt("status"))
            .setDateFrom(TimeUtils.parseDate(json.optString("dateFrom"), "dd.MM.yyyy"))
            .setDateTo(TimeUtils.parseDate(json.optString("dateTo"), "dd.MM.yyyy"))
            .setComment(json.optString("comment"))
            .build();
        return contractStatus;
    }

    public static ContractStatus.Builder builder() {
        return new Builder();
    }


    /**
     * Not reusable: build returns the held instance itself, so setters called after build change
     * the object already returned.
     */
    public static class Builder {

        private ContractStatus contractStatus = new ContractStatus();

        private Builder() {}

        public Builder setId(int id) {
            contractStatus.id = id;
            return this;
        }

        public Builder setContractId(int contractId) {
            contractStatus.contractId = contractId;
            return this;
        }

        public Builder setObjectId(int objectId) {
            contractStatus.objectId = objectId;
            return this;
        }

        public Builder setComment(String comment) {
            contractStatus.comment = comment;
            return this;
        }

        public Builder setDateFrom(Date dateFrom) {
            contractStatus.dateFrom = dateFrom;
            return this;
        }

        public Builder setDateTo(Date dateTo) {
            contractStatus.dateTo = dateTo;
            return this;
        }

        public Builder setStatus(int status) {
            contractStatus.status = status;
            return this;
        }

        public ContractStatus build() {
            return contractStatus;
        }

    }

}
