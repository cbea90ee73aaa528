package seltevo.billing.module.contract.directory;


// SKELETON
public class MultiListValuesPopupEditor
{
}
