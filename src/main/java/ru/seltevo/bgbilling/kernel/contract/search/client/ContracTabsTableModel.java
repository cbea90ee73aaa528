package ru.seltevo.bgbilling.kernel.contract.search.client;


// SKELETON
public class ContracTabsTableModel
{
}
