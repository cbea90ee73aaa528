/*
 * Reads and writes script functions in the script_function table and their event type links in
 * script_function_event_type. Every loaded Function is filled by loadFunctionFromRS, which runs a
 * second query for its moduleId_eventId list. updateFunction rewrites that list through
 * updateEventTypes. getEventProcessFunctions keeps a static cache keyed by script, module or
 * plugin, and event. That cache is cleared only through resetFunctionCache, which
 * ScriptMachineManager calls when a function-modified event arrives. Most methods print exceptions
 * and return what they have instead of throwing.
 */
package seltevo.billing.server.script.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class FunctionManager {

    /**
     * The constructor sets this to "script_function", but the queries below name the table
     * directly and do not read this field.
     */
    protected String tableName = "";

    private Connection con;
    
    public FunctionManager(Connection con) {
        this.con = con;
        this.tableName = "script_function";
    }

    /**
     * Returns functions ordered by title. On any SQL error the stack trace is printed and the rows
     * loaded so far are returned, so callers see a short or empty list instead of an exception.
     */
    public List<Function> getScriptFunctions(int scriptId) {

        List<Function> result = new ArrayList<Function>();
        
        try {
            
            String query = "SELECT * FROM script_function WHERE script_id=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, scriptId);
            
            ResultSet rs = ps.executeQuery();
            
            while (rs.next()) {
                Function f = new Function();
                loadFunctionFromRS(rs, f);
                result.add(f);
            }
            
            rs.close();
            ps.close();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public Function getFunctionById(int id) {

        Function result = null;
        
        try {
            
            String query = "SELECT * FROM script_function WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            
            ResultSet rs = ps.executeQuery();
            
            if (rs.next()) {
                result = new Function();
                loadFunctionFromRS(rs, result);
            }
            
            rs.close();
            ps.close();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }

    @Deprecated
    public Function getFunctionByID(int id) {

        return getFunctionById(id);
    }
    
    /**
     * The id "new" inserts a row; any other id updates the row with that id. The id is parsed with
     * default 0. f must already carry the script id, title, code, user id and event type list.
     * Afterwards f holds the stored id and revision time.
     */
    public void updateFunction(String id, Function f) {
        
        try {
            
            String query = null;
            
            PreparedStatement ps = null;
            
            if (id.equals("new")) {
                query = "INSERT INTO script_function (script_id, title, code, user_id) " +
                        " VALUES (?, ?, ?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
               query = "UPDATE script_function SET script_id=?, title=?, code=?, user_id=? " +
                       "WHERE id=?";
                ps =  con.prepareStatement(query);
                // Parameter 5 exists only in the UPDATE statement, so it is bound here. The four
                // shared parameters are bound below for both statements.
                ps.setInt(5, Utils.parseInt(id, 0)); 
            }
 
            ps.setInt(1, f.getScriptId());
            ps.setString(2, f.getTitle());
            ps.setString(3, f.getScript());
            ps.setInt(4, f.getUserId());
            
            ps.executeUpdate();
            
            if (id.equals("new")) {
                // The generated key of the INSERT becomes the function id. The event type rows
                // written next depend on it.
                f.setId(ServerUtils.lastInsertId(ps));
            }
            else 
                f.setId(Utils.parseInt(id, 0));

            // Neither statement writes change_time, so the row is read again to copy the stored
            // revision time into f.
            f.setTimeRevision(getFunctionById(f.getId()).getTimeRevision());
            ps.close();
            
            // Event type links are rewritten only after f has its final id, because each link row
            // is keyed by fid.
            updateEventTypes(f);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void deleteFunction(int id) {
        
        try {
            
            String query = "DELETE FROM script_function WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void deleteScriptFunctions(int scriptID) {
        
        try {
            
            String query = "DELETE FROM script_function WHERE script_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, scriptID);
            ps.executeUpdate();
            ps.close();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * The cache is static and shared by all instances. Callers receive the cached list objects
	 * themselves, so a list handed out stays the same until the cache is reset.
	 */
	private static ConcurrentHashMap<String, List<Function>> functionCache = new ConcurrentHashMap<String, List<Function>>();

	/**
	 * No write method in this class calls this. Inserts, updates and deletes stay invisible to
	 * getEventProcessFunctions until this reset runs.
	 */
	public static void resetFunctionCache() {

		functionCache.clear();
	}

	/**
	 * Возвращает список скриптов для обработки события
	 */
	public List<Function> getEventProcessFunctions(int scriptId, int mid, int pluginId, int eventId) {

		String midString = String.valueOf(mid);
		// The plugin id is used only when mid is 0. Script 5, mid 0, plugin 3, event 12 gives the
		// key "5_p3_12". Script 5, mid 2, plugin 3, event 12 gives "5_2_12".
		if (mid == 0 && pluginId > 0)
			midString = "p" + pluginId;

		String key = scriptId + "_" + midString + "_" + eventId;
		List<Function> result = functionCache.get(key);
		if(result == null) {
			List<Function> newResult = new ArrayList<Function>();

			try {

				String query = "SELECT script_function.* FROM script_function, script_function_event_type " +
						"WHERE script_function.id=script_function_event_type.fid AND script_function.script_id=? " +
						"AND script_function_event_type.mid=? AND script_function_event_type.event_id=? " +
						"ORDER BY script_function.id";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, scriptId);
				ps.setString(2, midString);
				ps.setInt(3, eventId);

				ResultSet rs = ps.executeQuery();

				while (rs.next()) {
					Function f = new Function();
					loadFunctionFromRS(rs, f);
					newResult.add(f);
				}

				rs.close();
				ps.close();

			} catch (Exception ex) {
				ex.printStackTrace();
				// On a query failure the partial list is returned without being cached, so the
				// next call queries again.
				return newResult;
			}

			// пытаемся сделать кеширование
			result = functionCache.putIfAbsent(key, newResult);
			// putIfAbsent keeps the list that was stored first. A thread that loses the race
			// returns the other thread's list and drops its own.
			if (result == null) {
				result = newResult;
			}
		}

		return result;
	}

	public List<Function> getEventProcessFunctions() {

		List<Function> result = new ArrayList<Function>();

		try {

            // Matches link rows whose event_id is not all digits and whose MySQL integer cast is
            // 0, for example a value with no leading digits. There is no DISTINCT, so a function
            // with several such rows appears once per row. This overload is not cached.
            String query = "SELECT script_function.* FROM script_function, script_function_event_type " +
        		"WHERE " +
	            "script_function.id=script_function_event_type.fid AND " +
	            "script_function_event_type.event_id NOT REGEXP '^[0-9]+$' AND " +
	            "CAST(script_function_event_type.event_id AS SIGNED INTEGER)=0";
            PreparedStatement ps = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
	            Function f = new Function();
	            loadFunctionFromRS(rs, f);
	            result.add(f);
        	}

			rs.close();
			ps.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

            return result;
	}

    /**
     * Builds ids as mid_eventId: mid "p3" with event "12" gives "p3_12". This is the format
     * updateEventTypes splits. On an SQL error the list on f is left unchanged.
     */
    private void loadEventTypes(Function f) {
		try {
	        List<String> eventTypes = new ArrayList<String>();
			PreparedStatement ps = con.prepareStatement("SELECT mid, event_id FROM script_function_event_type WHERE fid=?");
			ps.setInt(1, f.getId());
			ResultSet rs = ps.executeQuery();
	        while (rs.next())
	            eventTypes.add(rs.getString(1)+"_"+rs.getString(2));
	        rs.close();
	        ps.close();
	        f.setEventTypeIdList(eventTypes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }    
    
    private void updateEventTypes(Function f) {
		try {
			// All existing links for the function are deleted first, so the list on f becomes the
			// complete set, not an addition to it.
			String query = "DELETE FROM script_function_event_type WHERE fid=?";
			PreparedStatement ps = con.prepareStatement(query);
		    ps.setInt(1, f.getId());
		    ps.executeUpdate();
		    ps.close();
		    
		    query = "INSERT INTO script_function_event_type (fid, mid, event_id) VALUES (?,?,?)";
		    ps = con.prepareStatement(query);
			ps.setInt(1, f.getId());
			
			String[] mid_event;
			for (String eventTypeId : f.getEventTypeIdList()) {
				mid_event = eventTypeId.split("_");
				// Ids that do not split into exactly two parts are skipped without notice, for
				// example "7" or "1_2_3". The fid set once above stays bound for every insert.
				if (mid_event.length == 2) {
					ps.setString(2, mid_event[0]);
					ps.setString(3, mid_event[1]);
					ps.executeUpdate();
				}
			}
			
			ps.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
	/**
	 * The result set must hold the script_function columns by name. Each call runs one more query
	 * for event types, so loading N functions issues N+1 queries.
	 */
	private void loadFunctionFromRS(ResultSet rs, Function f) throws SQLException {
		f.setId(rs.getInt("id"));
	    f.setScript(rs.getString("code"));
	    f.setTitle(rs.getString("title"));
	    f.setScriptId(rs.getInt("script_id"));
	    f.setUserId(rs.getInt("user_id"));
	    f.setTimeRevision(rs.getTimestamp("change_time"));
	    loadEventTypes(f);
	}
    
    /**
     * Returns null when no row has this id or when any step fails. This includes a user id for
     * which UserMap yields no user.
     */
    public Revision getRevisionProperties(int id) {
    	try {
            String query = "SELECT id, user_id, change_time FROM script_function WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            
            if (rs.next()) {
            	Revision result = new Revision();
            	result.setId(rs.getInt("id"));
            	result.setUserId(rs.getInt("user_id"));
                result.setUserName(UserMap.getUser(result.getUserId()).getName());
                result.setTimeRevision(rs.getTimestamp("change_time"));
                
                rs.close();
                ps.close();
            	return result;
            } else {
                rs.close();
                ps.close();
            }
        } catch (Exception ex) {
			ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Writes a text report of one script run into a monthly log table and raises an alarm when
     * exception or warning text is present. Errors while storing are logged through the given
     * logger, not thrown. out and error must be non-null, because their lengths size the buffer.
     */
    public static void logFunctionProcess(final DefaultServerSetup setup, final ConnectionSet connectionSet,
    		final Calendar time, final int contractId, final String functionName, final String out, final String error,
            final String ex, final String warnings, final long processTime, final Logger logger)
    {
        // The capacity is the length of out plus error plus 700 characters for headers, timestamps
        // and the optional sections.
        StringBuffer report = new StringBuffer(out.length() + error.length()+700);

        report.append("GENERATE_TIME: ");
        report.append(TimeUtils.format(time, "dd.MM.yy HH:mm:ss"));
        
        report.append("\nEXECUTION_STOP_TIME: ");
	    report.append(TimeUtils.format(new GregorianCalendar(), "dd.MM.yy HH:mm:ss"));
        
        report.append("\nPROCESS_TIME: ");
	    report.append(processTime);
        
        report.append("\n\nOUT:\n");
        report.append(out);
        
        if(Utils.notBlankString(error)) {
        	report.append("\n\nERROR:\n");
            report.append(error);
        }
        
        if(Utils.notBlankString(ex)) {
        	report.append("\n\nEXCEPTIONS:\n");
            report.append(ex);
        }
        
        if(Utils.notBlankString(warnings)) {
        	report.append("\n\nWARNINGS:\n");
            report.append(warnings);

        }
        
        // The monthly table is chosen from the generation time passed in, not from the current
        // time, so a run is logged in the month it was generated.
        final String tableName = ServerUtils.getMonthTableName("log_function_process", time.getTime());

        Connection trashCon = connectionSet.getTrashConnection(tableName, 1);
        
        try {
			// The table is created on demand. CREATE TABLE IF NOT EXISTS also covers another
			// writer creating it between this check and the call.
			if (!ServerUtils.tableExists(trashCon, tableName))
			{
				final String query = "CREATE TABLE IF NOT EXISTS "+tableName+
									" ( "+
									"id INT AUTO_INCREMENT NOT NULL, "+
									"cid INT NOT NULL, "+
									" time DATETIME NOT NULL, "+
									"title VARCHAR(250) NOT NULL, "+
									" data TEXT NOT NULL, "+
									"PRIMARY KEY id(id), "+
									"KEY cid (cid) "+
									")";
				ServerUtils.checkAndCreatePeriodicTableName(trashCon, tableName, query);
	        }
			
	        String query = "INSERT INTO "+tableName+" (cid, time, title, data) VALUES (?, ?, ?, ?)";
	        try (final PreparedStatement ps = trashCon.prepareStatement(query))
	        {
		        ps.setInt(1, contractId);
		        ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(time));
		        ps.setString(3, functionName);
		        ps.setString(4, report.toString());
		        
		        ps.executeUpdate();
	        }
	        
	        // The report is already stored at this point, so the contract prefix added below
	        // appears only in the alarm. Error text alone raises no alarm.
	        if (Utils.notBlankString(ex) || Utils.notBlankString(warnings))
	        {
        		// A contract id of 0 or less gets no prefix. An id with no matching contract is
        		// named by its number instead.
        		if (contractId > 0)
        		{
        			final ContractManager contractManager = new ContractManager(connectionSet.getConnection());
        			final Contract contract = contractManager.getContractById(contractId);
        			if (contract != null)
        				report.insert(0, "Contract " + contract.getTitle() + "\n");
        			else
        				report.insert(0, "Contract id " + contractId + "\n");
        		}
	        	String key = "bgbs.contract.script.error";
		        AlarmSender.sendAlarm("bgbs.contract.script.error", 0, "Ошибка работы BGBS скрипта", report.toString());
	        }
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
    }
}
