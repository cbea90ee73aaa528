package ru.seltevo.bgbilling.kernel.contract.param.client;


// SKELETON
public class ContractParamEditorData
{
}
