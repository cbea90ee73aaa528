package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;


// SKELETON
public abstract class LoaderBase
{
}
