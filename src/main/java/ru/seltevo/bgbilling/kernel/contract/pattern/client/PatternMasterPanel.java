package ru.seltevo.bgbilling.kernel.contract.pattern.client;


// SKELETON
public class PatternMasterPanel
{
}
