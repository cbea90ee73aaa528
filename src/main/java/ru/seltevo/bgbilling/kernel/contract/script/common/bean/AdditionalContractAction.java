package ru.seltevo.bgbilling.kernel.contract.script.common.bean;


// SKELETON
public class AdditionalContractAction
{
}
