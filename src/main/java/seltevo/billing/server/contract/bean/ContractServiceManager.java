package seltevo.billing.server.contract.bean;


// SKELETON
public class ContractServiceManager
{
}
