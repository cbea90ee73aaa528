/*
 * Keeps a process-wide singleton that evaluates script libraries and caches them by name. When a
 * ScriptFunctionModifiedEvent arrives, it clears both its own library cache and FunctionManager's
 * function cache. getScriptForLibrary loads a library over a pooled connection and evaluates it
 * once, discarding its output. It caches the result, so later calls reuse the evaluated instance
 * until the next flush.
 */
package seltevo.billing.server.script.bean;

import bsh.EvalError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.logging.BGNestedContext;

@Deprecated
public class ScriptMachineManager extends BGLogger {
	
	private static ScriptMachineManager manager;
	/**
	 * The manager is created lazily on the first call. If the first construction throws, it is
	 * tried once more and any second failure propagates.
	 */
	public static ScriptMachineManager getManager() {
		if(manager == null) {
            try {
                manager = new ScriptMachineManager();
            } catch (Throwable e) {
                manager = new ScriptMachineManager();
            }
		}
		
		return manager;
	}
	
	// скрипты, используемые функциями, функций
	private ConcurrentHashMap<String, ScriptInstance> scriptLibraryCache = new ConcurrentHashMap<String, ScriptInstance>();
	
	private ScriptMachineManager() {
		try {
			// The listener is registered once per instance. If registration fails, the error is
			// only logged, and the manager keeps working but events never flush its caches.
			EventProcessor.getInstance().addListener(new EventListener<ScriptFunctionModifiedEvent>() {
				@Override
				public void notify(ScriptFunctionModifiedEvent e, final EventListenerContext ctx) {
					BGNestedContext.push("script");

					getLogger().info("Script event function  was modified. Flush function cache...");

					// Clearing both caches makes the next lookups reload libraries and event
					// functions from the database.
					flushCache();

					BGNestedContext.pop();
				}
			}, ScriptFunctionModifiedEvent.class);
		}
		catch(Exception ex) {
			
			logError(ex);
		}
	}
	
	private void flushCache() {
		
		scriptLibraryCache.clear();
		FunctionManager.resetFunctionCache();
	}
	
	public ScriptInstance getScriptForLibrary(String name) {
		
		// A cache hit returns at once without taking a database connection.
		ScriptInstance result = scriptLibraryCache.get(name);
		
		if(result == null) {
			
			Connection con = Setup.getSetup().getDBConnectionFromPool();
		
			try {
				
				ScriptInstance newResult = new ScriptInstance(new ScriptLibraryManager(con).getByName(name));
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ByteArrayOutputStream err = new ByteArrayOutputStream();
				
				PrintStream outPrintStream = new PrintStream(out);
				PrintStream errPrintStream = new PrintStream(err);
				
				// The library is evaluated into in-memory streams that are then discarded, so its
				// printed output is lost.
				newResult.eval(outPrintStream, errPrintStream, null);
				
				// If another thread cached this library first, its instance is returned and this
				// evaluation is dropped.
				result = scriptLibraryCache.putIfAbsent(name, newResult);
				if (result == null) {
					result = newResult;
				}
			
			} catch (SQLException ex) {
				
				// After an SQL or evaluation error, result stays null and nothing is cached, so
				// the next call tries again.
				logError("library \""+name+"\" error", ex);
				
			} catch (EvalError e) {
				
				getLogger().error("library \""+name+"\" eval error", e);
				
			} finally {
				
				// The pooled connection is closed on every path, including after errors.
				ServerUtils.closeConnection(con);
			}
		}			
			
		return result;
	}
}
