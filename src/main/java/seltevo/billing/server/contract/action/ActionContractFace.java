package seltevo.billing.server.contract.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * История изменения лица договора (таблица log_contract_face).
 */
public class ActionContractFace
	extends ActionContractModeFaceBase
{
	@Override
	protected String getTableName()
	{
		return "log_contract_face";
	}

	/** Текущий лицо договора: по нему панель выбирает значение списка. */
	@Override
	protected void setExtraParams( Element table )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT fc FROM contract WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					table.setAttribute( "face", rs.getString( 1 ) );
				}
			}
		}
	}
}
