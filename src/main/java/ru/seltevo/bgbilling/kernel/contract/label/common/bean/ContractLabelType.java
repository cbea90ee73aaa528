package ru.seltevo.bgbilling.kernel.contract.label.common.bean;


// SKELETON
public enum ContractLabelType
{
	;
}
