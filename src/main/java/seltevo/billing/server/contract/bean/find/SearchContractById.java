package seltevo.billing.server.contract.bean.find;

/**
 * Поиск договора по коду.
 */
public class SearchContractById
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "id";
	}

	@Override
	protected String getColumn()
	{
		return "id";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT id FROM contract WHERE " + condition;
	}
}
