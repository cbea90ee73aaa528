/*
 * Runs one BeanShell script held by a ScriptInstance against the master and slave connections of a
 * ConnectionSet, capturing everything it prints. runScript sets up the buffers, calls
 * runScriptImpl and copies the captured output to the server log. If asked, it also stores the
 * output, errors and stack traces as a row in the current month's log table. runScriptImpl
 * evaluates the script with setup, con and conSlave bound, then calls its main method when one
 * with matching parameter types exists.
 */
package seltevo.billing.server.script.global.bean;

import bsh.BshMethod;
import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptLogDao;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Выполняет глобальный скрипт; при logProcess результат выполнения записывается в базу.
 */
public class GlobalScriptMachine extends BGLogger {

    private ScriptInstance function;
    private ConnectionSet connectionSet;

    public GlobalScriptMachine(ScriptInstance function, ConnectionSet connectionSet) {
        this.function = function;
        // Failures while writing the debug line are only printed, so they do not stop
        // construction, and connectionSet is assigned afterwards either way.
        try {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Creating script machine for function: " + function.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.connectionSet = connectionSet;
    }

    /**
     * Выполняет скрипт в текущем потоке.
     * @param setup
     * @param logProcess записывать ли результат выполнения в базу
     * @return Результат записи лога или null, если лог не записывался
     */
    public Object runScript(DefaultServerSetup setup, boolean logProcess) {
        Object result = null;
        // Script output and error output go to in-memory buffers so they can be passed to the
        // logger and stored in the log row after the run.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream outPrintStream = new PrintStream(out);
        PrintStream errPrintStream = new PrintStream(err);

        StringBuilder warnings = new StringBuilder();
        StringWriter exceptions = new StringWriter();
        Connection con = connectionSet.getConnection();
        Connection conSlave = connectionSet.getSlaveConnection();

        Calendar startTime = new GregorianCalendar();
        try {
            // The inner catch takes any Throwable, so output logging and the log row still happen
            // after a failed script. The deprecation check runs only when the script finished
            // without throwing.
            try {
                runScriptImpl(setup, con, conSlave, outPrintStream, errPrintStream);                
                ScriptInstance.DeprecatedCheker.checkOnDeprecated(this.function.getInterpreter(), this.function, warnings);
               
            } catch (Throwable ex) {
                getLogger().error("Eval error: " + ex.getMessage(), ex);
                // The exception text holds the message on its own line, followed by the full stack
                // trace.
                exceptions.append(ex.getMessage()).append("\n");
                ex.printStackTrace(new PrintWriter(exceptions));
            }

            // Flushing first makes the buffer sizes include everything the PrintStreams still
            // hold.
            outPrintStream.flush();
            errPrintStream.flush();
            if (out.size() > 0) {
                getLogger().info(out.toString());
            }

            if (err.size() > 0) {
                getLogger().error(err.toString());
            }

            // Without logProcess the result stays null; a failure while writing the log is caught
            // below and also leaves it null.
            if (logProcess) {
                String tableName = ServerUtils.getMonthTableName("log_gscript_process", new GregorianCalendar().getTime());
                try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName)) {
                    GlobalScriptLogDao logDao = new GlobalScriptLogDao(trashCon, tableName);
                    result = logDao.writeLog(this.function.getScript().getTitle(), out.toString(), err.toString(), exceptions.toString(), startTime);
                }
            }

        } catch (Exception ex) {
            logError(ex);
        }
        return result;
    }

    /**
     * Parameter types that the script's main must declare to be found: setup, master connection
     * and slave connection, in that order.
     */
    private static final Class<?>[] methodOnEventArgs = new Class<?>[]{DefaultServerSetup.class, Connection.class, Connection.class};

    /**
     * Вызывает скрипт, передавая объекты setup, con и conSlave;
     * если в скрипте определён метод main, вызывает его.
     * @param setup
     * @param outPrintStream
     * @param errPrintStream
     * @throws Exception
     */
    protected void runScriptImpl(DefaultServerSetup setup, Connection con, Connection conSlave, PrintStream outPrintStream, PrintStream errPrintStream) throws Exception {
        Map<String, Object> vars = new HashMap();
        vars.put("setup", setup);
        vars.put("con", con);
        vars.put("conSlave", conSlave);
        function.eval(outPrintStream, errPrintStream, vars);

        Interpreter it = function.getInterpreter();
        // A main with any other parameter types is not found, so only the eval step runs.
        BshMethod method = it.getNameSpace().getMethod("main", methodOnEventArgs);
        if (method != null) {
            // The three top-level variables are removed before main runs, so inside main they are
            // reachable only as its arguments.
            it.unset("setup");
            it.unset("con");
            it.unset("conSlave");
            function.invoke("main", new Object[]{setup, con, conSlave}, outPrintStream, errPrintStream);
        }

    }
}
