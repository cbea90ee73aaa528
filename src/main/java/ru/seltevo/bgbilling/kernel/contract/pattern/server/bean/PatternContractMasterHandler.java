package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;


// SKELETON
public class PatternContractMasterHandler
{
}
