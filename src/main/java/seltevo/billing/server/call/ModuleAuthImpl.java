/*
 * Resolves a login string to the contract id, contract title and password for module
 * authentication. Only logins whose date1 to date2 span includes the current date count. A numeric
 * login is first matched against the login column, and if that finds nothing the original string
 * is matched against the aliases. The result is null for a blank login, a negative module id, no
 * match, or any exception, which is printed.
 */
package seltevo.billing.server.call;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.kernel.auth.ModuleAuth;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public class ModuleAuthImpl extends BGLogger implements ModuleAuth {
    @Override
    public ModuleUser findModuleUserByLogin(final String login, final int moduleId, final int authMode, final Connection con) {
        ModuleUser moduleUser = null;

        // Blank logins and negative module ids skip both lookups and return null.
        if (login != null && login.trim().length() > 0 && moduleId > -1) {
            try {
                String query = null;
                ResultSet rs = null;
                PreparedStatement ps = null;
                int loginDigit = Utils.parseInt(login, -1);

                /*
                Если логин числовой, то сначала ищем действующий логин модуля
                с таким номером.
                 */
                if (loginDigit >= 0) {
                    // A missing date1 or date2 counts as unbounded on that side. LIMIT 1 takes the
                    // first matching row.
                    query = "SELECT contract.id, contract.title, login.pswd FROM user_login_" + moduleId + " AS login "
                            + "INNER JOIN contract ON login.cid=contract.id "
                            + " WHERE (login.date1 IS NULL OR login.date1<=CURDATE() ) AND (login.date2 IS NULL OR login.date2>=CURDATE() ) " + "AND login.login=? LIMIT 1";
                    ps = con.prepareStatement(query);
                    ps.setInt(1, loginDigit);
                    rs = ps.executeQuery();

                    if (rs.next()) {
                        moduleUser = ModuleUser.builder().setContractId(rs.getInt(1)).setContractTitle(rs.getString(2)).setPassword(rs.getString(3)).build();
                    }
                    ps.close();
                }

                /*
                Если по номеру логин не найден, то ищем действующий логин
                по его алиасу.
                 */
                if (moduleUser == null) {
                    // Runs when the numeric lookup found nothing or was skipped. The full original
                    // string is compared with login_alias, joined through the login to its
                    // contract.
                    query = "SELECT contract.id, contract.title, login.pswd FROM user_alias_" + moduleId + " AS alias " +
                            "INNER JOIN user_login_" + moduleId + " AS login ON alias.login_id=login.id " +
                            "INNER JOIN contract ON login.cid=contract.id " +
                            "WHERE (login.date1 IS NULL OR login.date1<=CURDATE() ) AND (login.date2 IS NULL OR login.date2>=CURDATE() ) " +
                            "AND alias.login_alias=? LIMIT 1";
                    ps = con.prepareStatement(query);
                    ps.setString(1, login);
                    rs = ps.executeQuery();

                    if (rs.next()) {
                        moduleUser = ModuleUser.builder().setContractId(rs.getInt(1)).setContractTitle(rs.getString(2)).setPassword(rs.getString(3)).build();
                    }
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Null unless one of the two lookups matched.
        return moduleUser;
    }
}
