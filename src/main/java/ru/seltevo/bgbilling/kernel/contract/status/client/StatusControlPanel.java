package ru.seltevo.bgbilling.kernel.contract.status.client;


// SKELETON
public class StatusControlPanel
{
}
