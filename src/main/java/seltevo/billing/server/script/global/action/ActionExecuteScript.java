/*
 * Runs a stored global script by id, either in the request or on a separate thread. In debug mode
 * the script runs on the request's own connection set, and its result, cast to String, is returned
 * in the log attribute. Otherwise the request returns at once, and a new thread runs the script
 * with its own server context and connection set, committing them only if no BGException is
 * thrown.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class ActionExecuteScript extends ActionBase {

    /**
     * Выполняет сохранённый в базе скрипт.
     */
    public void doAction() throws Exception {
        final int id = getIntParameter("id", -1);      
        boolean isDebug = getBooleanParameter("debug", false);
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        if (isDebug) {
            GlobalScriptManager gsm = new GlobalScriptManager(context.getConnectionSet());
            String log = (String) gsm.executeGlobalScript(id);
            rootNode.setAttribute("log", log);
        }
        else {
            new Thread(new Runnable() {
                public void run() {
                    // The worker thread builds a fresh ServerContext with a new connection set so
                    // it does not use the request's connections. It is pushed onto the thread
                    // context and popped again in finally.
                    ServerContext newContext = new ServerContext(setup, ConnectionSet.newInstance(setup, false), 0, 0);
                    ThreadContext parentContext = ThreadContext.push(newContext);
                    try {
                        GlobalScriptManager gsm = new GlobalScriptManager(newContext.getConnectionSet());
                        gsm.executeGlobalScript(id);
                        newContext.commit();
                    } catch (BGException ex) {
                        logError(ex);
                    }
                    finally {
                        ThreadContext.pop(newContext, parentContext);
                    }
                }
            }).start();
        }
    }
}
