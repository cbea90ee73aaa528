package seltevo.billing.server.contract.bean.find;

/**
 * Поиск договоров по комментарию.
 */
public class SearchContractByComment
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "comment";
	}

	@Override
	protected String getColumn()
	{
		return "comment";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT id FROM contract WHERE " + condition;
	}
}
