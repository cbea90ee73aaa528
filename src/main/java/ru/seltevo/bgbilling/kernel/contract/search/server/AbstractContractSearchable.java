package ru.seltevo.bgbilling.kernel.contract.search.server;


// SKELETON
public abstract class AbstractContractSearchable implements ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable
{
}
