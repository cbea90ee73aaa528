package ru.seltevo.bgbilling.kernel.contract.object.client.table;


// SKELETON
public class ObjectParameterTableRow
{
}
