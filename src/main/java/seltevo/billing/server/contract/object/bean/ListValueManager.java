package seltevo.billing.server.contract.object.bean;


// SKELETON
public class ListValueManager
{
}
