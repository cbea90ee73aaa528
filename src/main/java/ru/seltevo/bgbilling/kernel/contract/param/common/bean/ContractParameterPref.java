package ru.seltevo.bgbilling.kernel.contract.param.common.bean;


// SKELETON
public class ContractParameterPref
{
}
