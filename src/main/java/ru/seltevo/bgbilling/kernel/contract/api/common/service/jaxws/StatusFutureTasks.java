package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;

/**
 * Request wrapper for statusFutureTasks; propOrder fixes the sequence entityType, entityId,
 * taskStatus, and changing it alters the generated schema.
 */
@XmlRootElement(name = "statusFutureTasks", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusFutureTasks", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
    "entityType",
    "entityId",
    "taskStatus"
})
public class StatusFutureTasks {

    @XmlElement(name = "entityType", namespace = "")
    private BGEntityType entityType;
    // Primitive int, so a missing element unmarshals as 0 rather than null; the enum fields beside
    // it stay null when absent.
    @XmlElement(name = "entityId", namespace = "")
    private int entityId;
    @XmlElement(name = "taskStatus", namespace = "")
    private BGFutureTaskStatus taskStatus;

    /**
     * entity type
     * @return
     *     returns BGEntityType
     */
    public BGEntityType getEntityType() {
        return this.entityType;
    }

    /**
     * entity type
     * @param entityType
     *     the value for the entityType property
     */
    public void setEntityType(BGEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * entity id
     * @return
     *     returns int
     */
    public int getEntityId() {
        return this.entityId;
    }

    /**
     * entity id
     * @param entityId
     *     the value for the entityId property
     */
    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    /**
     * task status
     * @return
     *     returns BGFutureTaskStatus
     */
    public BGFutureTaskStatus getTaskStatus() {
        return this.taskStatus;
    }

    /**
     * task status
     * @param taskStatus
     *     the value for the taskStatus property
     */
    public void setTaskStatus(BGFutureTaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

}
