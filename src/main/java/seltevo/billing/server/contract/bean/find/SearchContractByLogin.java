package seltevo.billing.server.contract.bean.find;

/**
 * Поиск договоров по логину модуля mid критерия.
 */
public class SearchContractByLogin
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "login";
	}

	@Override
	protected String getColumn()
	{
		return "login";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT DISTINCT cid FROM user_login_" + search.getMid() + " WHERE " + condition;
	}
}
