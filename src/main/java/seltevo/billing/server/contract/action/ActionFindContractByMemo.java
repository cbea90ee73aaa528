package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

/**
 * Поиск договоров по тексту примечаний (тема или текст примечания содержат строку searchString).
 * Каждый договор выводится один раз, постранично; allRecord - число найденных договоров.
 */
public class ActionFindContractByMemo
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		String searchString = getParameter( "searchString", "" ).trim();
		Page page = getPage();

		Element contracts = createElement( rootNode, "contracts" );
		if( searchString.isEmpty() )
		{
			contracts.setAttribute( "allRecord", "0" );
			return;
		}
		String mask = "%" + searchString + "%";

		String where = " FROM contract AS c WHERE c.id IN ( SELECT cid FROM contract_comment WHERE subject LIKE ? OR comment LIKE ? )";
		int records = 0;
		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*)" + where ) )
		{
			ps.setString( 1, mask );
			ps.setString( 2, mask );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					records = rs.getInt( 1 );
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT c.id, c.title, c.comment" + where + " ORDER BY c.title " + page.sqlLimit() ) )
		{
			ps.setString( 1, mask );
			ps.setString( 2, mask );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					Element item = createElement( contracts, "item" );
					item.setAttribute( "id", String.valueOf( rs.getInt( 1 ) ) );
					item.setAttribute( "title", rs.getString( 2 ) );
					item.setAttribute( "comment", rs.getString( 3 ) );
				}
			}
		}

		page.setRecordCount( records );
		setPageAttribute( contracts, page );
		contracts.setAttribute( "allRecord", String.valueOf( records ) );
	}
}
