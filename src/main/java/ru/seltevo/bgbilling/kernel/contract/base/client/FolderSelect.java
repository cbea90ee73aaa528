package ru.seltevo.bgbilling.kernel.contract.base.client;


// SKELETON
public class FolderSelect
{
}
