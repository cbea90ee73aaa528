/*
 * Returns one scheduled task's schedule, class, parameters, module and dates as a "task" element,
 * and only when the "id" parameter is positive. The task row is joined to its class entry, and the
 * raw parameter text is both echoed line by line and parsed into a key/value map. That map takes
 * part in working out the module id when the task row has none. TaskCache is consulted only as a
 * last resort for that module id.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetScheduledTaskInfo extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int id = getIntParameter("id", -1);
        if(id > 0)
        {
            // LEFT JOIN keeps the task row even when class_id matches no scheduled_class entry;
            // sc.class then reads as null.
            String query = "SELECT st.mm, st.dm, st.dw, st.hh, st.min, st.class_id, st.class, st.module_id, st.prior, st.status, st.comment, st.date1, st.date2, st.params, sc.class FROM scheduled_tasks AS st " +
                    "LEFT JOIN scheduled_class AS sc " +
                    "ON st.class_id=sc.id " +
                    "WHERE st.id=?";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();

                // Each row returned for the id adds its own "task" element under rootNode.
                while(rs.next())
                {
                    Element element = createElement(rootNode, "task");
                    // The second argument to unpackValues is 1 for the month, day-of-month and
                    // weekday fields and 0 for the hour and minute fields.
                    element.setAttribute("mm", Utils.unpackValues(rs.getLong("st.mm"), 1));
                    element.setAttribute("dm", Utils.unpackValues(rs.getLong("st.dm"), 1));
                    element.setAttribute("dw", Utils.unpackValues(rs.getLong("st.dw"), 1));
                    element.setAttribute("hh", Utils.unpackValues(rs.getLong("st.hh"), 0));
                    element.setAttribute("min", Utils.unpackValues(rs.getLong("st.min"), 0));
                    // A non-blank st.class wins, and the joined scheduled_class name is used only
                    // when it is blank. The result is the class id used for the module lookup
                    // below.
                    String classId = rs.getString("st.class");
                    if(Utils.isBlankString(classId))
                        classId = rs.getString("sc.class");
                    element.setAttribute("class_id", classId);

                    Element params = createElement(element, "params");
                    // Splitting on CR and LF means CRLF endings and blank lines yield no empty
                    // tokens.
                    StringTokenizer st = new StringTokenizer(rs.getString("st.params"), "\r\n");
                    Map<String, String> paramsMap = new HashMap<>();
                    while(st.hasMoreTokens())
                    {
                        String keyValue = st.nextToken();
                        // Every line becomes a "row" element, including lines without "=", which
                        // the map below skips.
                        Element row = createElement(params, "row");
                        XMLUtils.createTextNode(row, keyValue);
                        // Only lines containing "=" go into the lookup map. A line like "a=b=c"
                        // maps "a" to "b", and "a=" maps "a" to an empty string.
                        if(keyValue.contains("="))
                        {
                            String[] values = keyValue.split("=", -1);
                            // With duplicate keys the later line overwrites the earlier value.
                            paramsMap.put(values[0], values[1]);
                        }
                    }

                    String moduleId = rs.getString("st.module_id");
                    // Fallback order for a blank module_id is the "mid" parameter, then "0" for a
                    // kernel task, then the plugin uid TaskCache reports for the class.
                    if(Utils.isBlankString(moduleId))
                    {
                        if(paramsMap.containsKey("mid"))
                            moduleId = paramsMap.get("mid");
                        else if(TaskCache.getInstance().isKernelTask(classId))
                            moduleId = "0";
                        else
                            moduleId = TaskCache.getInstance().getPluginUid(classId);
                    }
                    element.setAttribute("module_id", moduleId);
                    element.setAttribute("prior", rs.getString("st.prior"));
                    element.setAttribute("status", rs.getString("st.status"));
                    element.setAttribute("comment", rs.getString("st.comment"));
                    element.setAttribute("date1", TimeUtils.formatDate(rs.getDate("st.date1")));
                    element.setAttribute("date2", TimeUtils.formatDate(rs.getDate("st.date2")));
                }
                rs.close();
            }
        }
    }
}
