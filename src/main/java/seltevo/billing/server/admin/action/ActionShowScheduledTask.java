/*
 * Lists scheduled tasks as item rows with attributes f0 to f11, optionally filtered by module id,
 * and adds the task count from RunTaskDataManager as run_count. Each row takes its class name and
 * description from the task or from its joined class record. It also turns the packed month, day,
 * weekday, hour and minute fields into text and maps the module id to a display name.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Экшен отображает запланированные задачи для модуля.
 */
public class ActionShowScheduledTask extends ActionBase {

	public ActionShowScheduledTask() {
	}

	@Override
	public void doAction() throws Exception {
		// The default "-1" is not blank, so a table is always built when id is absent; only a
		// blank id skips everything.
		String id = getParameter("id", "-1");
		if (Utils.notBlankString(id)) {

			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");
			PreparedStatement ps;
			String query = "SELECT st.id, st.mm, st.hh, st.dm, st.dw, st.min, st.date1, st.date2, st.status, st.class_id, st.class, st.module_id, st.prior, st.comment, sc.class, sc.title " +
			               "FROM scheduled_tasks AS st LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id";					
			// Any id other than "-1" adds the module filter, and the same check binds it as the
			// only parameter, so the two conditions must stay in step.
			if (!id.equals("-1"))
				query += " WHERE st.module_id=?";
			ps = con.prepareStatement(query);
			if (!id.equals("-1"))
				ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Element element = createElement(data, "item");
				element.setAttribute("f0", rs.getString("st.id"));
				// A class name stored on the task itself wins; if it is blank, the joined class
				// record's name is used.
				String classId = rs.getString("st.class");
				if ( Utils.isBlankString( classId ) ) {
					classId = rs.getString("sc.class");
				}
				String taskDescription = TaskCache.getInstance().getTaskDescription(classId);
				if ( Utils.isBlankString( taskDescription ) ) {
					taskDescription = rs.getString("sc.title");
				}
				element.setAttribute("f1", taskDescription);
				element.setAttribute("f2", rs.getString("st.comment"));
				element.setAttribute("f3", TimeUtils.formatPeriod(rs.getDate("st.date1"), rs.getDate("st.date2")));
				element.setAttribute("f4", Utils.unpackValues(rs.getLong("st.mm"), 1));
				element.setAttribute("f5", Utils.unpackValues(rs.getLong("st.dm"), 1));
				element.setAttribute("f6", Utils.unpackValues(rs.getLong("st.dw"), 1));
				element.setAttribute("f7", Utils.unpackValues(rs.getLong("st.hh"), 0));
				element.setAttribute("f8", Utils.unpackValues(rs.getLong("st.min"), 0));
				String moduleName = "";
				String moduleId = rs.getString("st.module_id");
				if (!Utils.isBlankString(moduleId)) {
					// Ids starting with p name a plugin by numeric UID, so p12 looks up plugin 12.
					// An id of 0 gets the fixed kernel label, and an unknown module shows as ???
					// [ID#n].
					if (moduleId.startsWith("p")) {
						moduleName = BGPluginManagerServer.getManager().getPluginByUID(Integer.valueOf(moduleId.replace("p", ""))).getName();
					} else {
						if (moduleId.equals("0")) {
							moduleName = "Ядро";
						} else {
							moduleName = ModuleCache.getInstance().optModule(Integer.valueOf(moduleId)).map(module -> module.getTitle())
								.orElse("??? [ID#"+moduleId+"]");
						}
					}
				}
				element.setAttribute("f9", moduleName);
				element.setAttribute("f10", rs.getInt("st.status") == 1 ? "работает" : "не работает");
				// Priority 0 and 1 have their own labels; any other value gets the maximal label.
				element.setAttribute("f11", rs.getInt("st.prior") == 0 ? "минимальный" : (rs.getInt("st.prior") == 1 ? "нормальный" : "максимальный"));
			}
			rs.close();
			ps.close();

			int runCount = new RunTaskDataManager(con).getTaskCount();

			table.setAttribute("run_count", String.valueOf(runCount));
		}
	}
}
