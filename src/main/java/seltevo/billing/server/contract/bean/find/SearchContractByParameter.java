package seltevo.billing.server.contract.bean.find;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Поиск договоров по значению текстового параметра (pid критерия).
 */
public class SearchContractByParameter
	extends SearchContract.SqlSearch
{
	@Override
	public String getName()
	{
		return "param";
	}

	@Override
	protected String getColumn()
	{
		return "val";
	}

	@Override
	protected String getQuery( SearchContract search, String condition )
	{
		return "SELECT cid FROM contract_parameter_type_1 WHERE pid=? AND " + condition;
	}

	@Override
	protected int setParams( PreparedStatement ps, SearchContract search )
		throws SQLException
	{
		ps.setInt( 1, search.getPid() );
		return 2;
	}
}
