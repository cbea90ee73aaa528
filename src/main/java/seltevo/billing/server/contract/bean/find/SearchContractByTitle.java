package seltevo.billing.server.contract.bean.find;

/**
 * Поиск договоров по номеру (заголовку) договора.
 */
public class SearchContractByTitle
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "title";
	}

	@Override
	protected String getColumn()
	{
		return "title";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT id FROM contract WHERE " + condition;
	}
}
