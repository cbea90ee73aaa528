package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Группы параметров договора: состав группы (таблица contract_parameter_group: gid, pid).
 */
public class ContractParameterGroupManager
{
	private final Connection con;

	public ContractParameterGroupManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Коды параметров, входящих в группу.
	 */
	public Set<Integer> getParameterSetInGroup( int groupId )
		throws BGException
	{
		Set<Integer> result = new HashSet<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT pid FROM contract_parameter_group WHERE gid=?" ) )
		{
			ps.setInt( 1, groupId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( rs.getInt( 1 ) );
				}
			}
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}
		return result;
	}
}
