package ru.seltevo.bgbilling.client.event;

/**
 * Данные договора изменились в модуле moduleId (0 - ядро), дерево и карточку договора нужно обновить.
 */
public class UpdateContractTreeEvent extends BaseClientEvent {

    private int moduleId = 0;

    public UpdateContractTreeEvent(int moduleId, int contractId) {
        super(contractId);
        this.moduleId = moduleId;
    }

    public int getModuleId() {
        return moduleId;
    }
}
