package seltevo.billing.server.contract.bean.find;

/**
 * Поиск договоров по телефону (в параметре pid критерия или в любом параметре типа "телефон").
 */
public class SearchContractByPhone
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "phone";
	}

	@Override
	protected String getColumn()
	{
		return "phone";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT DISTINCT cid FROM contract_parameter_type_phone_item WHERE " + ( search.getPid() > 0 ? "pid=" + search.getPid() + " AND " : "" ) + condition;
	}
}
