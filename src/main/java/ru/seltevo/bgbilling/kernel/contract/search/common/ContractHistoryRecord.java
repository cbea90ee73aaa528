/*
 * Holds one row of a user's contract-opening history: who opened which contract, that contract's
 * title and comment, and when it was last opened. Each setter returns the same object, so
 * ContractHistoryRecordDao builds a record in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

import java.util.Date;

public class ContractHistoryRecord {

    private int userId;
    private int contractId;
    private String contractTitle;
    private String contractComment;
    /**
     * Time of the most recent opening. ContractHistoryRecordDao sorts on it, and it writes this
     * value to both the insert and the duplicate-key update.
     */
    private Date lastOpen;

    public int getUserId() {
        return userId;
    }

    public ContractHistoryRecord setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public int getContractId() {
        return contractId;
    }

    public ContractHistoryRecord setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public ContractHistoryRecord setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
        return this;
    }

    public String getContractComment() {
        return contractComment;
    }

    public ContractHistoryRecord setContractComment(String contractComment) {
        this.contractComment = contractComment;
        return this;
    }

    public Date getLastOpen() {
        return lastOpen;
    }

    public ContractHistoryRecord setLastOpen(Date lastOpen) {
        this.lastOpen = lastOpen;
        return this;
    }
}
