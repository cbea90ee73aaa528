package ru.seltevo.bgbilling.kernel.customer.client;


// SKELETON
public class CustomerPropertyDialog
{
}
