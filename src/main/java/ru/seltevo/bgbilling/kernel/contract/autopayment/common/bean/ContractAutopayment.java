package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;


// SKELETON
public class ContractAutopayment
{
}
