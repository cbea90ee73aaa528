package ru.seltevo.bgbilling.kernel.customer.client.parameter;


// SKELETON
public class CustomerParamEmailEditorDialog
{
}
