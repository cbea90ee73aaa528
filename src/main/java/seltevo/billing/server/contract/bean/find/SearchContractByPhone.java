package seltevo.billing.server.contract.bean.find;


// SKELETON
public class SearchContractByPhone
{
}
