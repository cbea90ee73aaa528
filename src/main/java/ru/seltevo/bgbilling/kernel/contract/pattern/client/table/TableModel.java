package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;


// SKELETON
public class TableModel
{
}
