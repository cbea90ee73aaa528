/*
 * Holds the contract id of a client-side event and exposes it through ContractIdable; the
 * constructor always replaces the -1 initial value.
 */
package ru.seltevo.bgbilling.client.event;

import ru.seltevo.common.model.ContractIdable;

public class BaseClientEvent implements ContractIdable {

    private int contractId = -1;

    public BaseClientEvent(int contractId) {
        this.contractId = contractId;
    }

    @Override
    public int getContractId() {
        return contractId;
    }
}
