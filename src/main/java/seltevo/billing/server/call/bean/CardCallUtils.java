/*
 * Creates a login record for a contract from a card, using the card code as the login and its PIN
 * as the password, and writes a row to the password log.
 */
package seltevo.billing.server.call.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/*
 * Тула для создания логина
 * из карточки
 * 
 */
public class CardCallUtils {
	
	/**
	 * Module id; it picks the per-module table user_login_<mid> and is also written into the log
	 * row.
	 */
	private int mid =-1;
	private Connection con;
	
	public CardCallUtils(Connection con, int mid){
		this.con = con;
		this.mid = mid;
	}

	/*
	 * создаем login
	 */
	public int createLogin(int cid, Card card, int sessionCount) {
		// Stays -1 when the card is missing or has another status, the contract is not found, or
		// any step throws, so a negative result means no login was made.
		int id = -1;
		
		// only cards with status 2 or 1 get a login
		if( card==null || (card.getStatus() != 2 && card.getStatus() != 1) )
			return id;
		
		String query=null;
		
		try(ContractDao contractDao = new ContractDao(con, 0))
		{
			Contract contract = contractDao.get(cid);
			if(contract != null)
			{
				query = "INSERT INTO user_login_"+mid+" ( cid, login, pswd, date1, date2, comment, session ) VALUES ( ?, ?, ?, ?, ?, ?, ? )";
				try(PreparedStatement ps = con.prepareStatement(query,Statement.RETURN_GENERATED_KEYS))
				{
					ps.setInt(1, contract.getId());
					ps.setLong(2, card.getCardCode() );
					ps.setString(3, card.getCardPinCode() );
					// The login's validity dates are copied from the contract, so the login covers
					// the contract's period.
					ps.setDate(4, TimeUtils.convertDateToSqlDate(contract.getDateFrom()) );
					ps.setDate(5, TimeUtils.convertDateToSqlDate(contract.getDateTo()) );
					ps.setString(6, "Card N "+card.getId() );
					ps.setInt(7, sessionCount );
					ps.executeUpdate();
					
					// The generated key of the new row becomes the result and is also the login id
					// written to the log.
					id = ServerUtils.lastInsertId( ps );
				}
				
				query = "INSERT INTO log_login_pswd VALUES ( NOW(), 0, ?, ? )";
				try(PreparedStatement ps = con.prepareStatement(query))
				{
					ps.setInt(1, mid );
					ps.setInt(2, id );
					ps.executeUpdate();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return id;
	}

}
