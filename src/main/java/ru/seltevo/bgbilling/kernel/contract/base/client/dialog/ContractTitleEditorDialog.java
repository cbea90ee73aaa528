package ru.seltevo.bgbilling.kernel.contract.base.client.dialog;


// SKELETON
public class ContractTitleEditorDialog
{
}
