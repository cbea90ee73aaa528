/*
 * Manages a module's logins, stored in per-module tables named with the module id
 * (user_login_<mid>, user_alias_<mid>, radius_pair_<mid> and optional set and ip tables), all
 * keyed by the login id. A concrete subclass is found by reflection from the module name and
 * supplies row mapping, adding, updating and the module-specific steps of moving and splitting a
 * login. Moving reassigns the login row to another contract. Wrapping closes the row on one date
 * and copies it, with its aliases and RADIUS pairs, to the target contract from another date. Both
 * write a note to the source and the target contract, and the check methods return an error
 * message or null.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractNoteDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;

public abstract class LoginManager 
{
	/**
	 * Shared by every query here; the instance never opens or closes it.
	 */
	protected Connection con;
	protected String tableName;
	protected int mid;
    private ContractManager contractManager;

	public static LoginManager getLoginManager(String module, Connection con, int moduleId) {
		LoginManager result = null;

		Class<?> clazz = null;

		try {
			// The class name is built from the module name, and the first public constructor is
			// called with (con, moduleId); any failure is printed and yields null.
			clazz = Class.forName( "ru.seltevo.bgbilling.modules." + module + ".server.bean.LoginManager" );
			if( clazz != null )
				result = (LoginManager) clazz.getConstructors()[0].newInstance(con, moduleId);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public LoginManager(Connection con,int mid){
		this.con = con;
		this.mid = mid;
		tableName = "user_login_"+mid;
        this.contractManager = new ContractManager(con);
	}
	
	/**
	 * Removes the login row, then its aliases, password-log rows and RADIUS pairs; the set and ip
	 * pair tables are touched only if they exist for this module. An error stops the remaining
	 * deletes, and it is printed, not thrown.
	 */
	public void deleteLogin(int id) {
		try {
			String query=null;
			PreparedStatement ps = null;
			
			query = "DELETE FROM user_login_"+mid+" WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
			
			query = "DELETE FROM user_alias_"+mid+" WHERE login_id =?";
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
			
			query = "DELETE FROM log_login_pswd WHERE mid=? AND lid=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, mid);
			ps.setInt(2, id);
			ps.executeUpdate();
			ps.close();
			
			query = "DELETE FROM radius_pair_"+mid+" WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
			
			if( ServerUtils.tableExists(con, "radius_pair_set_"+mid) ) {
				query = "DELETE FROM radius_pair_set_"+mid+" WHERE id=?";
				ps = con.prepareStatement( query );
				ps.setInt(1, id);
				ps.executeUpdate();
				ps.close();
			}
			
			if( ServerUtils.tableExists(con, "radius_pair_ip_"+mid) ) {
				query = "DELETE FROM radius_pair_ip_"+mid+" WHERE id=?";
				ps = con.prepareStatement( query );
				ps.setInt(1, id);
				ps.executeUpdate();
				ps.close();
			}
			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no row has this id or the query fails.
	 */
	public Login getLoginById(int id){
		Login result = null;
		try {
			String query="SELECT * FROM "+tableName+" WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();
			if( rs.next() ) {
				result = getLoginFromResultSet( rs );
			}
			rs.close();
			
			ps.close();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Needs a start date; a missing end date is set to now on the passed object only, before the
	 * subclass moves its own data and the login row gets the new contract and object. Failures
	 * there are rethrown as BGException, and the notes are written only after both steps succeed.
	 */
	public void moveLogin(Login login, int cidFrom, int cidTo, int objectTo, int userId) throws Exception {
		
		if (login.getDate1() == null) {
			throw new BGException("Невозможно перенести логин. Нет даты начала действия.");
		}
		if (login.getDate2() == null) {
			login.setDate2(new Date());
		}
		try {
			moveLoginData(login, cidFrom, cidTo);
		
			String query = "UPDATE user_login_" + mid + " SET cid=?, object_id=? WHERE id=?";
			PreparedStatement psMoveLogin = con.prepareStatement(query);
			psMoveLogin.setInt(1, cidTo);
			psMoveLogin.setInt(2, objectTo);
			psMoveLogin.setInt(3, login.getId());
			psMoveLogin.executeUpdate();
			psMoveLogin.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BGException("Ошибка переноса: " + e.getMessage());
		}

		ContractUtils cu = new ContractUtils(con);
		StringBuilder memoText = new StringBuilder(300);
		memoText.append("Логин ");
		memoText.append(login.getLogin());
		memoText.append(" перенесен из договора ");
		memoText.append(cu.getContractTitle(cidFrom, true));
		memoText.append(" в договор ");
		memoText.append(cu.getContractTitle(cidTo, true));
	
		ContractNoteDao contractNoteDao = new ContractNoteDao(con);
		ContractNote contractNote = ContractNote.builder()
				.setTitle("Перенесен логин")
				.setComment(memoText.toString())
				.setUserId(userId)
				.setContractId(cidFrom)
				.build();
		// The same note is saved twice: first for the source contract, then, with its id reset to
		// 0 and the contract switched, for the target.
		contractNoteDao.update(contractNote);
		contractNote.setId(0);
		contractNote.setContractId(cidTo);
		contractNoteDao.update(contractNote);
	}

	protected abstract void moveLoginData(Login login, int cidFrom, int cidTo) throws SQLException;
	
	/**
	 * Does nothing if the login already ends on or before dateClose. If dateOpen is on or before
	 * the login's start, the whole login is moved instead. Otherwise, for example with a start of
	 * 1 Jan, dateClose of 28 Feb and dateOpen of 1 Mar, the old row is closed on 28 Feb and a copy
	 * for cidTo starts on 1 Mar.
	 */
	public void wrapLogin(Login login, int cidTo, int objectTo, Date dateClose, Date dateOpen, int userId) throws Exception {
		if (login.getDate1() == null) {
			throw new BGException("Невозможно перенести логин. Нет даты начала действия.");
		}
		if(login.getDate2() != null && TimeUtils.dateBeforeOrEq(login.getDate2(), dateClose)) {
			return;
		}
		if(TimeUtils.dateBeforeOrEq(dateOpen, login.getDate1())){
			moveLogin(login, login.getContractId(), cidTo, objectTo, userId);
			return;
		}
		

		TableCopier tableCopier = new TableCopier(con);
		Map<String, ColumnValue> valueMap = new HashMap<>();

		//Копируем логин
		valueMap.put("cid", new ColumnValue(true, cidTo));
		valueMap.put("date1", new ColumnValue(true, dateOpen));
		valueMap.put("object_id", new ColumnValue(true, objectTo));
		// The copy keeps every other column of the old row; only the contract, start date and
		// object are replaced.
		int newLoginId = tableCopier.copyRecord("user_login_" + mid, "id=" + login.getId(), valueMap);
			
		//Закрываем старый логин
		tableCopier.updateColumn("user_login_" + mid, "date2", TimeUtils.formatSQLDate(dateClose), "id=" + login.getId());
		login.setDate2(dateClose);
		// Read after the copy so that wrapLoginData receives the new row as stored.
		Login loginTo = getLoginById(newLoginId);
		
		//Копируем псевдонимы логина
		String aliasTable = "user_alias_" + mid;
		// The map is cleared before each copy, so that only the key column pointing to the new
		// login is replaced in the alias and pair tables.
		valueMap.clear();
		valueMap.put("login_id", new ColumnValue(true, newLoginId));
		tableCopier.copyRecord(aliasTable, "login_id=" + login.getId(), valueMap);

		//Копируем Радиус-аттрибуты
		String radiusAttributesTable = "radius_pair_" + mid;
		if(ServerUtils.tableExists(con, radiusAttributesTable)){
			valueMap.clear();
			valueMap.put("id", new ColumnValue(true, newLoginId));
			tableCopier.copyRecord(radiusAttributesTable, "id=" + login.getId(), valueMap);
		}
		
		//Копируем наборы Радиус-аттрибутов
		String attributeSetTable = "radius_pair_set_" + mid;
		if(ServerUtils.tableExists(con, attributeSetTable)){
			valueMap.clear();
			valueMap.put("id", new ColumnValue(true, newLoginId));
			tableCopier.copyRecord(attributeSetTable, "id=" + login.getId(), valueMap);
		}

		// Runs after the shared tables are copied and before the notes, with the old login already
		// carrying its new end date.
		doSpecificWrapActions(newLoginId, dateOpen, dateClose, login, tableCopier);

		ContractUtils cu = new ContractUtils(con);
		StringBuilder memoText = new StringBuilder(300);
		memoText.append("Логин ");
		memoText.append(login.getLogin());
		memoText.append(" перенесен из договора ");
		memoText.append(cu.getContractTitle(login.getContractId(), true));
		memoText.append(" в договор ");
		memoText.append(cu.getContractTitle(cidTo, true));
		memoText.append(" с даты ");
		memoText.append(TimeUtils.formatDate(dateOpen));

		ContractNoteDao contractNoteDao = new ContractNoteDao(con);
		ContractNote contractNote = ContractNote.builder()
				.setTitle("Перенесен логин с даты")
				.setComment(memoText.toString())
				.setUserId(userId)
				.setContractId(login.getContractId())
				.build();
		contractNoteDao.update(contractNote);
		contractNote.setId(0);
		contractNote.setContractId(cidTo);
		contractNoteDao.update(contractNote);
		wrapLoginData(login, loginTo);
	}

	protected abstract void doSpecificWrapActions(int newLoginId, Date dateOpen, Date dateClose, Login login, TableCopier tableCopier)
			throws SQLException;

	protected abstract void wrapLoginData(Login login, Login loginTo) throws SQLException;

	public abstract void recalcAfterMove(MonthForRecalc monthForRecalc, int cid, int objectId) throws SQLException;

	/**
	 * The base version always reports no active sessions.
	 */
	public boolean hasActiveSessions(int loginId){
		return false;
	}

	/**
	 * Returns an empty string if the alias table is missing, otherwise the aliases in brackets,
	 * e.g. "[ a, b ]", or "[  ]" when there are none; isLast decides where the separating comma is
	 * left out.
	 */
	public String getLoginAliases( int lid ) {
		StringBuffer aliases = new StringBuffer();

		PreparedStatement ps = null;

		String tableName = "user_alias_"+mid;

		try {
			if( ServerUtils.tableExists( con, tableName ) ) {
				aliases.append("[ ");

				String query = "SELECT login_alias FROM "+tableName+" WHERE login_id=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, lid);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					aliases.append( rs.isLast() ? rs.getString(1) : rs.getString(1)+", " );
				}
				aliases.append(" ]");
				ps.close();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return aliases.toString();
	}

	/**
	 * Logins come back sorted by login number; on an error the list holds whatever was read before
	 * it.
	 */
	public List<Login> getContractLogins(int contractId) {

		List<Login> result = new ArrayList<>();

		String query="SELECT * FROM "+tableName+" WHERE cid=? ORDER BY login";

		try (PreparedStatement ps = con.prepareStatement(query)){

			ps.setInt(1, contractId);

			try (ResultSet rs = ps.executeQuery()){
				while( rs.next() ) {
					result.add(getLoginFromResultSet(rs));
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public void loginsList(Element logins, int cid) {
		loginsList( logins, cid, null, null );
	}
	
	/**
	 * The date filter applies only when both bounds are given; then a login is listed only if its
	 * validity period intersects the interval.
	 */
	public void loginsList(Element logins, int cid, Date dateFrom, Date dateTo) {
		Document doc = logins.getOwnerDocument();

		for(Login login : getContractLogins(cid)){
			if(dateFrom != null && dateTo != null
				&& !TimeUtils.checkDateIntervalsIntersection(login.getDate1(), login.getDate2(), dateFrom, dateTo)){
				continue;
			}
			String id = String.valueOf(login.getId());
			// The title is the login number followed straight by its bracketed alias list.
			String title = login.getLogin() + getLoginAliases(login.getId());
			Element item = doc.createElement("item");
			logins.appendChild(item);
			item.setAttribute("id", id);
			item.setAttribute("title", title);
			item.setAttribute("date1", TimeUtils.formatDate(login.getDate1()));
			item.setAttribute("date2", TimeUtils.formatDate(login.getDate2()));
		}
	}
	
	/**
	 * Returns an empty string when the login does not exist.
	 */
	public String getLoginTitle( int lid ) {
		String title = "";
		Login login = getLoginById(lid);
		if(login != null)
			title = String.valueOf( login.getLogin() );
		return title;
	}
	
	/*
	 * Обновляем пароль
	 */
	public void updatePassword( int lid, String pswd, int userId ) {
		try {
			String query = "UPDATE user_login_"+mid+" SET pswd=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString(1, pswd);
			ps.setInt(2, lid);
			if( ps.executeUpdate() > 0 ) {
				ps.close();
				logPswdChange( lid, userId );
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void logPswdChange(int loginId, int userId ) {
		
		// The columns are filled in table order: time, user, module, login.
		String query = "INSERT INTO log_login_pswd VALUES ( now(), ?, ?, ? )";
		
		try (PreparedStatement ps = con.prepareStatement(query);){
			ps.setInt(1, userId);
			ps.setInt(2, mid);
			ps.setInt(3, loginId);
			ps.executeUpdate();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces all RADIUS pairs of the login: the old rows are deleted first, then each triple of
	 * name, value and realm is trimmed and inserted. The asserts run only with assertions enabled,
	 * and SQL errors reach the caller.
	 */
	public final void updateAttributes(int lid, final List<String[]> attributes) throws SQLException {
		
		String query = "DELETE FROM radius_pair_"+mid+" WHERE id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, lid);
		ps.executeUpdate();
		ps.close();

		query = "INSERT INTO radius_pair_"+mid+" ( id, pair_name, pair_value, pair_realm ) VALUES ( ?, ?, ?, ? )";
		ps = con.prepareStatement(query);
		ps.setInt(1, lid);

		// список не null
		assert attributes!=null;
		
		for( String[] attr : attributes ) {
			assert attr.length==3;
			String name = attr[0].trim(); 
			String value = attr[1].trim();
			String realm = attr[2].trim();
			ps.setString(2, name);
			ps.setString(3, value);
			ps.setString(4, realm);
			ps.executeUpdate();
		}

		ps.close();
	}
	
	/**
	 * Groups the login's RADIUS pairs by realm, trimmed and lower-cased, with an empty realm
	 * stored under "default"; each entry holds a name and a value. Errors are printed and the map
	 * read so far is returned.
	 */
	public final Map<String,List<String[]>> loadAVPPairs( final Login login ) {
		Map<String,List<String[]>> avp = new HashMap<>();
		try {
			StringBuilder query_sb = new StringBuilder()
					.append("SELECT pair_name, pair_value, pair_realm FROM ")
					.append("radius_pair_").append(mid).append(" WHERE id=?");
			
			PreparedStatement ps = con.prepareStatement(query_sb.toString());
			ps.setInt(1, login.getId());
	
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				String pair_realm = rs.getString(3).trim().toLowerCase();
				if( pair_realm.length()==0 ) {
					pair_realm = "default";
				}
				List<String[]> pairs = avp.get( pair_realm );
				if( pairs == null ) {
					pairs = new ArrayList<>();
					avp.put( pair_realm, pairs );
				}
				pairs.add( new String[] { rs.getString(1), rs.getString(2) } );
			}
			rs.close();
			
			ps.close();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return avp;
	}
	
	public abstract Login addLogin(Login login, Preferences moduleSetup);
	
	public abstract void updateLogin(Login login);

    /**
     * Takes the largest login number below top.nocard.login (default 10000) and the number after
     * it; e.g. a maximum of 9999 gives 10000, which is not above the limit, so the result is null.
     * A message comes back only when the next number is above the limit.
     */
    public String checkLoginAvailable(Preferences moduleSetup) {
        String result = null;
        String query = null;
        PreparedStatement ps = null;

        try {
            int login = 0;

            // определяем top.nocard.login
            int topNocardLogin = moduleSetup.getInt("top.nocard.login", 10000);

            query = "SELECT MAX(login) FROM user_login_" + mid + " WHERE login<" + topNocardLogin;
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                login = rs.getInt(1);
            }
            ps.close();

            if (login <= 0) {
                login = 0;
            } else {
                login++;
            }

            if (login > topNocardLogin) {
                result = "Нет свободных логинов в пределах top.nocard.login=" + topNocardLogin;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String checkLogin( Login login ) {

        java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate(login.getDate1());
        java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate(login.getDate2());

        String query = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // Finds another login with the same number whose period overlaps this one; a null date
            // on either side counts as open, so a login with no end date conflicts with any later
            // one.
            query = "SELECT id FROM "+tableName+
                " WHERE login=? AND id!=? "+
                " AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR date2>=?) "+
                " LIMIT 1";

            ps = con.prepareStatement( query );

            ps.setLong(1, login.getLogin() );
            ps.setInt(2, login.getId() );
            // Parameters 3 and 4 take the new end date against the stored start, and parameters 5
            // and 6 the new start date against the stored end.
            ps.setDate(3, sqlDate2 );
            ps.setDate(4, sqlDate2 );
            ps.setDate(5, sqlDate1 );
            ps.setDate(6, sqlDate1 );

            rs = ps.executeQuery();
            if( rs.next() ) {
                StringBuilder error = new StringBuilder(200);
                error.append("Конфликт логина ");

                // The message names the contract of the conflicting login when it and its contract
                // can be loaded.
                Login conflictLogin = getLoginById(rs.getInt(1));
                if (conflictLogin != null) {
                    Contract contract = contractManager.getContractById(conflictLogin.getContractId());
                    if (contract != null) {
                        error.append(", договор ");
                        error.append(contract.getTitle());
                    }
                }
                return error.toString();
            }

            ps.close();

        } catch ( Exception e ) {
            e.printStackTrace();
            return "Ошибка "+e.getMessage();
        }

        return null;
    }
	
	/**
	 * Checks each alias, case-insensitively, against the aliases of other logins whose periods
	 * overlap this login's, using the same open-ended date rule as checkLogin. Returns the message
	 * for the first conflict, or null when none conflict.
	 */
	public String checkConflictAliases(Login login, Set<String> aliases) {

		java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate(login.getDate1());
		java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate(login.getDate2());

		String query = null;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			
			query = "SELECT alias.login_id FROM user_alias_" + mid + " AS alias " +
					" INNER JOIN user_login_" + mid + " AS login ON alias.login_id=login.id " +
					" WHERE LCASE(alias.login_alias)=LCASE(?) AND alias.login_id!=? " +
					" AND (login.date1 IS NULL OR ? IS NULL OR login.date1<=?) AND (login.date2 IS NULL OR ? IS NULL OR login.date2>=?) " +
					" LIMIT 1";

			ps = con.prepareStatement( query );

			// Every parameter except the alias itself is set once and reused for each token.
			ps.setInt(2, login.getId());
			ps.setDate(3, sqlDate2);
			ps.setDate(4, sqlDate2);
			ps.setDate(5, sqlDate1);
			ps.setDate(6, sqlDate1);

			for (String token : aliases) {
				// проверка на конфликт каждого токена
				ps.setString(1, token);

				rs = ps.executeQuery();
				if (rs.next()) {
                    StringBuilder error = new StringBuilder(200);
                    error.append("Конфликт алиаса \"");
                    error.append(token);
                    error.append("\" ");

                    Login conflictLogin = getLoginById(rs.getInt(1));
                    if (conflictLogin != null) {
                        Contract contract = contractManager.getContractById(conflictLogin.getContractId());
                        if (contract != null) {
                            error.append(", договор ");
                            error.append(contract.getTitle());
                        }
                    }
                    return error.toString();
				}
				aliases.add(token);
				rs.close();
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			return "Ошибка " + e.getMessage();
		}
		return null;
	}
	
	/**
	 * Rewrites the login's aliases: all old rows are deleted, then each alias in the set is
	 * inserted as (login id, alias). Errors are printed, and any inserts not yet done are skipped.
	 */
	public void updateAliases(int lid, Set<String> aliases) {
		try {
			String query=null;
			PreparedStatement ps=null;
			
			query = "DELETE FROM user_alias_"+mid+" WHERE login_id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, lid);
			ps.executeUpdate();
			ps.close();

			query = "INSERT INTO user_alias_"+mid+" VALUES ( ?, ? )";
			ps = con.prepareStatement(query);
			ps.setInt(1, lid);
			for( String al : aliases ) {
				ps.setString(2, al);
				ps.executeUpdate();
			}
			ps.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the current row of a user_login_<mid> result set to a Login; the other readers in this
	 * class use it.
	 */
	protected abstract Login getLoginFromResultSet(ResultSet rs) throws SQLException;
	/*
	 * Проверяем псевдонимы
	 */
	public abstract String checkAliases( Login login, Set<String> aliases );
}
