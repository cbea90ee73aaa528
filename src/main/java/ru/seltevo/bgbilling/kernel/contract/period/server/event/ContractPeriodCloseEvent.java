package ru.seltevo.bgbilling.kernel.contract.period.server.event;


// SKELETON
public class ContractPeriodCloseEvent
{
}
