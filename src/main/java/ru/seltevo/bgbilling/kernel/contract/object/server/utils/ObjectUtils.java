package ru.seltevo.bgbilling.kernel.contract.object.server.utils;


// SKELETON
public class ObjectUtils
{
}
