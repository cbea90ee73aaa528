package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;


// SKELETON
public class ContractLimitAvto
{
}
