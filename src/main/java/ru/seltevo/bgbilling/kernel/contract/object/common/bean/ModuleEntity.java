package ru.seltevo.bgbilling.kernel.contract.object.common.bean;


// SKELETON
public class ModuleEntity
{
}
