package ru.seltevo.bgbilling.kernel.contract.search.common;


// SKELETON
public class ContractSearchableFilters
{
}
