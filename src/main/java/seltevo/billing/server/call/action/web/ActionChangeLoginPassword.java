/*
 * Handles a request to change a login's password. When the old password and the two new ones all
 * arrive, it checks the new pair, compares the old one with the stored value for a login of the
 * current contract, and writes the new password. Results go both into rootNode, for XSLT, and into
 * dataMap, for the request. setData then adds the contract's login list through setDataForXslt or
 * setDataToRequest. Both of those read login_id, which changeLoginPassword sets first.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;

import jakarta.servlet.http.HttpSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.common.Utils;

/**
 * 
 * Смена пароля пользователя
 */
public class ActionChangeLoginPassword extends ActionBase {

	/**
	 * Requested login id as text, "" when the parameter is absent; set before setData so both
	 * callbacks can mark the selected login.
	 */
	private String login_id = null;
	
	@Override
    public void doAction() throws Exception {
    	changeLoginPassword();
    }
	
	private void changeLoginPassword() throws Exception {			
		HttpSession ses = request.getSession(true);
		Document doc = rootNode.getOwnerDocument();
		
		// A negative module id returns before any parameter is read and without setData, so no
		// form data is produced.
		if(mid < 0)
    		return;

		// читаем параметры
		login_id = getParameter("login", "");
		// Null defaults mark a missing field; only when all three are present is an update tried,
		// otherwise just the form is filled.
		String old_pswd = getParameter("old_pswd", null);
		String pswd1 = getParameter("pswd1", null);
		String pswd2 = getParameter("pswd2", null);
		
		// если пришли данные для обновления
		if (old_pswd != null && pswd1 != null && pswd2 != null) 
		{
			{
				// A non-null result is the error text; it is reported and the database is not
				// touched.
				String error = ContractUtils.checkPassword(moduleSetup, pswd1, pswd2);
				if(error != null) {
					dataMap.put("error", error);
					setWebErrorMessage(error);
				} else {
					try {
						// Stays false unless the row exists, the login belongs to contract cid and
						// the old password matches.
						boolean is_pswd_valid = false;

						// проверяем старый пароль
						String query = "SELECT pswd FROM user_login_"+mid+" WHERE id=?";				
						PreparedStatement psSelectPswd = con.prepareStatement(query);
						psSelectPswd.setString(1, login_id);
						ResultSet rs = psSelectPswd.executeQuery();

						if(rs.next()) {
							// The id is parsed after trimming; non-numeric text throws
							// NumberFormatException, which the SQLException handler does not
							// catch.
							Login login = LoginManager.getLoginManager(module, con, mid).getLoginById(Integer.parseInt(login_id.trim()));
							if( login != null && login.getContractId() == cid ) {
								String pswd = rs.getString(1);
								// The entered old password is accepted if either its digest
								// (cp1251 bytes) or the text itself equals the stored value.
								if(Utils.getDigest(old_pswd, "cp1251").equals(pswd))
									is_pswd_valid = true;
								else if(old_pswd.equals(pswd))
									is_pswd_valid = true;
							}
						}
						// A missing row or a login of another contract gives the same message as a
						// wrong password.
						if(!is_pswd_valid) {
							// неверный старый пароль
							dataMap.put("error", "Неверно введен старый пароль!");
							rootNode.setAttribute("status", "error");					
							rootNode.appendChild( doc.createTextNode("Неверно введен старый пароль!") );
						} else {
							// все ок, начинаем апдейт пароля
							if (con != null) {
								PreparedStatement ps = con.prepareStatement("UPDATE user_login_"+mid+" SET pswd=? WHERE id=?");
								ps.setString(1, pswd1.trim());
								ps.setString(2, login_id);
								ps.executeUpdate();
								ps.close();
								rootNode.setAttribute("status", "ok");
								dataMap.put("status", "ok");
								
								// The log records user id 0 when the session has an "admin"
								// attribute, otherwise -1.
								boolean is_admin = ses.getAttribute("admin") != null;
								logPswdChange(Integer.parseInt(login_id), is_admin ? 0 : -1);
							}
						}
					} catch (SQLException e) {
						rootNode.setAttribute("status", "error");					
						rootNode.appendChild( doc.createTextNode(e.getLocalizedMessage()) );
						// Here dataMap receives a DOM text node, not a String as elsewhere.
						dataMap.put("error", doc.createTextNode(e.getLocalizedMessage()));
					}
				}
			}			
		}
		// Runs on every path past the module check, errors included, so the form is always
		// rebuilt.
		setData();
	}
	
	/**
	 * Inserts current time, user id, module id and login id in the table's column order; failures
	 * are only printed, so the already executed update stands.
	 */
	public void logPswdChange(int lid, int userId)
	{
		String query = "INSERT INTO log_login_pswd VALUES ( now(), ?, ?, ? )";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, userId);
			ps.setInt(2, mid);
			ps.setInt(3, lid);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	@Override
    protected void setDataForXslt() {
    	Element logins = createElement(rootNode, "logins");
    	getLoginManager().loginsList(logins, cid);
    	logins.setAttribute("id", login_id);
    }
	
	@Override
    protected void setDataToRequest() {
		dataMap.put("id", login_id);
		dataMap.put("module", module);
		dataMap.put("mid", mid);
		dataMap.put("loginList", getLoginManager().getContractLogins(cid));
	}
}
