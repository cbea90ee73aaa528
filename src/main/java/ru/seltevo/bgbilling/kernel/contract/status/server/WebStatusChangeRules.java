package ru.seltevo.bgbilling.kernel.contract.status.server;


// SKELETON
public class WebStatusChangeRules
{
}
