package ru.seltevo.bgbilling.client.event;

/**
 * E-mail договора изменился.
 */
public class UpdateContractEmailEvent extends BaseClientEvent {

    public UpdateContractEmailEvent(int contractId) {
        super(contractId);
    }
}
