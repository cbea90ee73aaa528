package ru.seltevo.bgbilling.kernel.contract.object.common.dto;


// SKELETON
public class ContractObjectModuleDTO
{
}
