package ru.seltevo.bgbilling.kernel.contract.basic.server.bean;


// SKELETON
public class Constants
{
}
