package seltevo.billing.server.contract.bean.find;

/**
 * Поиск договоров по строке адреса (в параметре pid критерия или в любом параметре типа "адрес").
 */
public class SearchContractByAddress
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "address";
	}

	@Override
	protected String getColumn()
	{
		return "address";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT DISTINCT cid FROM contract_parameter_type_2 WHERE " + ( search.getPid() > 0 ? "pid=" + search.getPid() + " AND " : "" ) + condition;
	}
}
