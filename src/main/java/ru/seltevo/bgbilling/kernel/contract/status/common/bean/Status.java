package ru.seltevo.bgbilling.kernel.contract.status.common.bean;


// SKELETON
public class Status
{
}
