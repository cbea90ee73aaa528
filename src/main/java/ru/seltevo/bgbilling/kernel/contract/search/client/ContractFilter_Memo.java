package ru.seltevo.bgbilling.kernel.contract.search.client;


// SKELETON
public class ContractFilter_Memo
{
}
