package ru.seltevo.bgbilling.client.event;

/**
 * Панель данных контрагента договора нужно перечитать.
 */
public class CustomerPanelReinitEvent extends BaseClientEvent {

    public CustomerPanelReinitEvent(int contractId) {
        super(contractId);
    }
}
