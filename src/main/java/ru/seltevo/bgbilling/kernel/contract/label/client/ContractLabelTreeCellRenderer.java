package ru.seltevo.bgbilling.kernel.contract.label.client;


// SKELETON
public class ContractLabelTreeCellRenderer
{
}
