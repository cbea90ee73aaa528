/*
 * Deletes a stored global script chosen by the id request parameter, first removing its backups
 * through ScriptBackupManager and then the script itself through GlobalScriptManager.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptBackupManager;
import ru.seltevo.common.sql.ConnectionSet;

public class ActionDeleteGlobalScript extends ActionBase {

    public void doAction() throws Exception {
        // A missing id defaults to -1, so it is rejected below just like a negative id.
        int id = getIntParameter("id", -1);
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        DefaultContext context = ServerContext.get(DefaultContext.class);
        ConnectionSet connectionSet = context.getConnectionSet();
        new ScriptBackupManager(con).deleteBackups(id, 0);
        new GlobalScriptManager(connectionSet).deleteScript(id);
    }

}
