/*
 * Saves or validates a global script sent by the client. The title and code parameters go into a
 * new GlobalScript owned by the current user. With validate above zero the script is only checked
 * and any syntax error is reported as attributes; otherwise it is stored under the id and its
 * revision data is marshalled back.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionUpdateGlobalScript extends ActionBase {

    public void doAction() throws Exception {
        // The id stays a string and is passed to updateScript as is; only a blank or missing id is
        // rejected here, and code is not checked at all.
        String id = getParameter("id", null);
        String title = getParameter("title", null);
        String code = getParameter("code", null);

        if (Utils.isBlankString(id)) {
            throw new BGIllegalArgumentException();
        }
        if (Utils.isBlankString(title)) {
            throw new BGMessageException("Не указано имя скрипта!");
        }

        GlobalScript gs = new GlobalScript();
        gs.setTitle(title);
        gs.setScript(code);
        gs.setUserId(userId);

        boolean onlyValidate = getIntParameter("validate", -1) > 0;

        if (onlyValidate) {
            try {
                ScriptInstance.validateScript(gs);
            } catch (ScriptInstance.ValidationException e) {
                // A validation failure is not rethrown. Its message and the begin and end line and
                // column it reports are returned as attributes, so a valid script leaves the root
                // node without any of them.
                rootNode.setAttribute("validationError", e.getMessage());
                rootNode.setAttribute("validationErrorBeginLine", String.valueOf(e.getBeginLine()));
                rootNode.setAttribute("validationErrorBeginColumn", String.valueOf(e.getBeginColumn()));
                rootNode.setAttribute("validationErrorEndLine", String.valueOf(e.getEndLine()));
                rootNode.setAttribute("validationErrorEndColumn", String.valueOf(e.getEndColumn()));
            }
        }
        else {

            DefaultContext context = ServerContext.get(DefaultContext.class);
            ConnectionSet connectionSet = context.getConnectionSet();
            GlobalScriptManager gsm = new GlobalScriptManager(connectionSet);

            gsm.updateScript(id, gs);

            // The revision is read only after updateScript returns, so it reflects whatever that
            // call set on gs.
            JAXBUtils.marshal(gs.getRevision(), rootNode);
        }
    }
}
