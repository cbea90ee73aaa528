package seltevo.billing.server.contract.bean.find;

/**
 * Поиск договоров по e-mail (в параметре pid критерия или в любом параметре типа "e-mail").
 */
public class SearchContractByEmail
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "email";
	}

	@Override
	protected String getColumn()
	{
		return "email";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT DISTINCT cid FROM contract_parameter_type_3 WHERE " + ( search.getPid() > 0 ? "pid=" + search.getPid() + " AND " : "" ) + condition;
	}
}
