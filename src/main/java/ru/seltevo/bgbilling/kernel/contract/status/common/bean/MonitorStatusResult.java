/*
 * Result row for a contract status monitor, holding the contract id, title and comment along with
 * the status, its dates and the saldo, all kept as ready-made strings. Fluent setters return this
 * so one expression can fill a row.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

public class MonitorStatusResult {

    /**
     * Stays -1 until setContractId is called.
     */
    private int contractId = -1;
    /**
     * Stays null until set; nothing here fills in defaults.
     */
    private String contractTitle = null;
    private String contractComment = null;
    /**
     * Status name, dates and saldo are kept as text, so no number or date is parsed or formatted
     * here.
     */
    private String status = null;
    private String statusDate = null;
    private String saldo = null;
    private String statusDateTo = null;

    public int getContractId() {
        return contractId;
    }

    public MonitorStatusResult setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public MonitorStatusResult setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
        return this;
    }

    public String getContractComment() {
        return contractComment;
    }

    public MonitorStatusResult setContractComment(String contractComment) {
        this.contractComment = contractComment;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public MonitorStatusResult setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public MonitorStatusResult setStatusDate(String statusDate) {
        this.statusDate = statusDate;
        return this;
    }

    public String getSaldo() {
        return saldo;
    }

    public MonitorStatusResult setSaldo(String saldo) {
        this.saldo = saldo;
        return this;
    }

    public String getStatusDateTo() {
        return statusDateTo;
    }

    /**
     * Like the other setters, it returns this so calls can be chained.
     */
    public MonitorStatusResult setStatusDateTo(String statusDateTo) {
        this.statusDateTo = statusDateTo;
        return this;
    }

}
