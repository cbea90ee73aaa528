/*
 * Holds one contract period as exchanged over the web service and stored by ContractPeriodDao:
 * contract and user ids, a start and end time, the id of a scheduled job and two close-event
 * flags, plus a last-modified time sent as an XML attribute. Every setter returns this, so
 * ContractPeriodDao.getFromRS builds an object from a row in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.contract.period.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.xml.XmlAdapters;

@XmlRootElement
public class ContractPeriod extends Id {

    /**
     * Zero means no job is recorded; the service cancels a stored job only when this is above
     * zero.
     */
    private long jobId = 0;
    private int userId = 0;
    private int contractId = 0;

    private PeriodWithTime period = null;
    /**
     * Stored together with sentCloseEvent in one column as 0, 1 or 2; sentCloseEvent is written
     * only when this flag is true.
     */
    private boolean generateCloseEvent = false;
    private boolean sentCloseEvent = false;
    private LocalDateTime lastUpdate = null;

    public ContractPeriod() {
    }

    public ContractPeriod(int id) {
        this.id = id;
    }

    public long getJobId() {
        return jobId;
    }

    public ContractPeriod setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public int getUserId() {
        return userId;
    }

    public ContractPeriod setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public int getContractId() {
        return contractId;
    }

    public ContractPeriod setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public PeriodWithTime getPeriod() {
        return period;
    }

    public ContractPeriod setPeriod(PeriodWithTime period) {
        this.period = period;
        return this;
    }

    /**
     * Filled from the lm column on read; updateImpl never writes it.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class)
    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public ContractPeriod setLastUpdate(LocalDateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
        return this;
    }

    public boolean isGenerateCloseEvent() {
        return generateCloseEvent;
    }

    public ContractPeriod setGenerateCloseEvent(boolean generateCloseEvent) {
        this.generateCloseEvent = generateCloseEvent;
        return this;
    }

    public boolean isSentCloseEvent() {
        return sentCloseEvent;
    }

    public ContractPeriod setSentCloseEvent(boolean sentCloseEvent) {
        this.sentCloseEvent = sentCloseEvent;
        return this;
    }
}
