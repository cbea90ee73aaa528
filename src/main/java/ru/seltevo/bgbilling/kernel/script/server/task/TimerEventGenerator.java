/*
 * Publishes a TimerEvent carrying the configured flag for each contract active on the task's
 * operating date. The contracts can be narrowed to listed contract ids and to group masks.
 * initTask validates and stores flag, cids and gids. executeTask builds one SQL query from them,
 * runs it on a slave connection and publishes one event per returned id.
 */
package ru.seltevo.bgbilling.kernel.script.server.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.TimerEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Задача генерации событий по таймеру.
 */
public class TimerEventGenerator extends TaskBase
{
    /**
     * Must be positive: initTask rejects 0, negative values and a missing key, which is read as
     * -1.
     */
    private int flag = 0;
    private String cids;
    private String gids;

	@Override
	public String getDescription()
	{
		return defaultDescription + "\u0417\u0430\u0434\u0430\u0447\u0430 \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0438\u0438 \u0441\u043e\u0431\u044b\u0442\u0438\u0439 \u043f\u043e \u0442\u0430\u0439\u043c\u0435\u0440\u0443. \u041a\u043e\u0434\u044b \u0434\u043e\u0433\u043e\u0432\u043e\u0440\u043e\u0432: " + cids + ". \u0413\u0440\u0443\u043f\u043f\u044b \u0434\u043e\u0433\u043e\u0432\u043e\u0440\u043e\u0432: " + gids + ". \u0424\u043b\u0430\u0433: " + flag + ".";
	}

	/**
	 * Параметры:<br/>
	 * "flag" - флаг события. Обязательный<br/>
	 * "cids" - список кодов договоров. Опциональный<br/>
	 * "gids" - список кодов групп договоров. Опциональный<br/>
	 */
	@Override
	protected boolean initTask()
	{
		flag = taskSetup.getInt("flag", -1);
		if(flag <= 0)
		{
			getLogger().error("Param flag not defined!");
			return false;
		}

		cids = taskSetup.get("cids", null);
		gids = taskSetup.get("gids", null);

		return true;
	}

	@Override
	protected void executeTask()
	{
		final Connection conSlave = setup.getDBSlaveConnectionFromPool();
		try {
            // A contract counts as active when its period covers the operating date, and a null
            // start or end means open-ended. Both placeholders get the same date.
            String query = "SELECT id FROM contract WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
            if (Utils.notBlankString(cids)) {
                // Ids pass through toIntegerCsv, so only parsed integers reach the SQL text.
                query += " AND id IN  (" + toIntegerCsv(cids) + ")";
            }
            if (Utils.notBlankString(gids)) {
                query += " AND (";
                String[] gidsList = gids.split(",");
                for (String gid : gidsList) {
                    int groupId = Integer.parseInt(gid.trim());
                    // Each group id is matched as a bit mask. For example, gids "3, 5" yields "
                    // AND ( gr&3=3 OR gr&5=5 OR 0=1 )", where the trailing always-false term
                    // closes the last OR.
                    query += " gr&" + groupId + "=" + groupId + " OR";
                }
                query += " 0=1 )";
            }
            PreparedStatement ps = conSlave.prepareStatement(query);

            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(getOperatingTime()));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(getOperatingTime()));

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                EventProcessor.getInstance().publish(new TimerEvent(rs.getInt(1), flag));
            }

		} catch(Exception ex) {
			// A non-numeric item in cids or gids throws NumberFormatException before the query
			// runs, so that run logs the error and publishes nothing.
			logError(ex);
		} finally {
			// The slave connection is returned on every path, including after an exception.
			ServerUtils.closeConnection(conSlave);
		}
	}

	// Проверяет, что список состоит только из чисел, и собирает его заново через запятую
	private static String toIntegerCsv(String values)
	{
		// Rebuilds the list from parsed integers: " 12, 7" becomes "12,7". An empty item, as in
		// "1,,2", throws NumberFormatException.
		StringBuilder result = new StringBuilder();
		for (String value : values.split(","))
		{
			if (result.length() > 0)
			{
				result.append(",");
			}
			result.append(Integer.parseInt(value.trim()));
		}
		return result.toString();
	}
}
