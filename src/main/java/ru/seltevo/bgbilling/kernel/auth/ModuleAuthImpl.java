/*
 * Looks up a contract by login and returns its id, title and stored password as a ModuleUser,
 * without checking any password itself. Mode 1 matches the login against the contract title, and
 * mode 2 matches it against a contract text parameter chosen in setup. Any other mode, a blank
 * login or a negative module id gives null.
 */
package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Авторизация контрагента вебограммы
 */
public class ModuleAuthImpl extends BGLogger implements ModuleAuth
{
    @Override
    public ModuleUser findModuleUserByLogin(String login, int moduleId, int authMode, Connection con) {
        getLogger().trace( "login={}; moduleId={}; authMode={}", login, moduleId, authMode);

        ModuleUser moduleUser = null;
        
        // The login is only trimmed for this check and is passed on as given, so surrounding
        // spaces take part in the match.
        if (login != null && login.trim().length() > 0 && moduleId > -1) {
            try {
                if (authMode == 1) {
                    // If several contracts share the title, LIMIT 1 keeps whichever row the
                    // database returns first.
                    String query = "SELECT id, pswd FROM contract WHERE title=? LIMIT 1";
                    try (PreparedStatement ps = con.prepareStatement(query)) {
                        ps.setString(1, login);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                moduleUser = ModuleUser.builder()
                                        .setLogin(login)
                                        .setPassword(rs.getString(2))
                                        .setContractId(rs.getInt(1))
                                        .setContractTitle(login)
                                        .build();
                            }
                        }
                    }
                } else if (authMode == 2) {
                    Integer parameterId = Setup.getSetup().getInt("web.auth.contract.text.parameter", 0);
                    getLogger().trace( "web.auth.contract.text.parameter={}", parameterId);
                    
                    // With the setting absent or 0, mode 2 finds nobody.
                    if (parameterId > 0) {
                    	try(ContractDao contractDao = new ContractDao(con, 0)) {
	                        List<Contract> contracts = contractDao.getContractByTextParameter(parameterId, login);
	                        if (contracts != null && !contracts.isEmpty()) {
	                            // Only the first matching contract is used, and its title, not the
	                            // login, becomes the contract title.
	                            Contract contract = contracts.get(0);
	                            moduleUser = ModuleUser.builder()
	                                    .setLogin(login)
	                                    .setPassword(contract.getPassword())
	                                    .setContractId(contract.getId())
	                                    .setContractTitle(contract.getTitle())
	                                    .build();
	                        }
                    	}
                    }
                }
            } catch (Exception ex) {
                // Database and lookup errors are logged and yield null, which callers cannot tell
                // apart from no match.
                getLogger().error("error kernel ModuleAuth", ex);
            }
        }

        if ( getLogger().isTraceEnabled()) {
        	// toString masks the password, so the trace shows only its length.
        	getLogger().trace( "moduleUser={}", moduleUser);
        }
        return moduleUser;
    }

}
