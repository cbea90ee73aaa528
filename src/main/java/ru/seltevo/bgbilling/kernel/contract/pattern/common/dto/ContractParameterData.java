package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;


// SKELETON
public class ContractParameterData
{
}
