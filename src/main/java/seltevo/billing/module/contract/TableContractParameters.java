package seltevo.billing.module.contract;


// SKELETON
public class TableContractParameters
{
}
