/*
 * Contract for objects that can report the contract id they belong to.
 */
package ru.seltevo.common.model;

public interface ContractIdable
{
    public int getContractId();
}
