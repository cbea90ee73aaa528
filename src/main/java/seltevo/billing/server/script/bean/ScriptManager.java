package seltevo.billing.server.script.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Скрипты поведения договоров (таблица script): код и название; функции скрипта хранятся в
 * script_function. Ошибки запроса пишутся в лог, результат при этом пуст.
 */
public class ScriptManager
{
	private static final Logger logger = LogManager.getLogger();

	private final Connection con;

	public ScriptManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все скрипты поведения, по названию.
	 */
	public List<Script> getScriptList()
	{
		List<Script> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM script ORDER BY title" );
			ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				Script script = new Script();
				script.setId( rs.getInt( "id" ) );
				script.setTitle( rs.getString( "title" ) );
				result.add( script );
			}
		}
		catch( SQLException ex )
		{
			// как и FunctionManager: ошибка запроса даёт пустой список
			logger.error( ex.getMessage(), ex );
		}
		return result;
	}

	/**
	 * Скрипты поведения по кодам.
	 */
	public Map<Integer, Script> getScriptMap()
	{
		Map<Integer, Script> result = new LinkedHashMap<>();
		for( Script script : getScriptList() )
		{
			result.put( script.getId(), script );
		}
		return result;
	}
}
