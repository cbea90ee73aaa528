package ru.seltevo.bgbilling.kernel.contract.loader.server.bean;


// SKELETON
public class LoaderUtil
{
}
