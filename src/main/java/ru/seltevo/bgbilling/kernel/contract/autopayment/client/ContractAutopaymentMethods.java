package ru.seltevo.bgbilling.kernel.contract.autopayment.client;


// SKELETON
public class ContractAutopaymentMethods
{
}
