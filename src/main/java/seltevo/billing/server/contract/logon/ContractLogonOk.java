package seltevo.billing.server.contract.logon;


// SKELETON
public class ContractLogonOk
{
}
