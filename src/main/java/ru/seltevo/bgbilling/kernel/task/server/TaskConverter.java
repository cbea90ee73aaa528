/*
 * Fills the class and module_id columns of the scheduled_tasks rows from the scheduled_class entry
 * each row joins to, as a one-off run from main. The constructor does all the work. It registers a
 * Setup as the global one and initializes the plug-in manager. It then reads every task row, with
 * its joined class and title, into maps indexed by row, and updates each row that has a non-blank
 * class. The module id comes from the first source that gives one: a mid=N entry in the row's
 * params, then the fixed list of kernel classes (which gives 0), then a plug-in that declares the
 * class as a task. Rows that get no module id are only logged.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Pair;

public class TaskConverter
        extends BGLogger
{
    /**
     * Semicolon-joined class names that get module id 0 when params carry no mid. It is tested
     * with String.contains on the whole joined text, so a class matches when its full name appears
     * anywhere in it.
     */
    private static String oldKernelTasks = "seltevo.billing.server.contract.CleanerContract;seltevo.billing.server.load.TaskGenerator;seltevo.billing.server.mail.MailSender;"
            + "seltevo.billing.server.contract.LimitRestorer;seltevo.billing.server.mail.UserDispatchSender;seltevo.billing.server.script.TimerEventGenerate;"
            + "seltevo.billing.server.contract.DebtMailSender;seltevo.billing.server.contract.ContractStatusSetter;seltevo.billing.server.admin.integration.PaymentLoader;"
            + "ru.seltevo.bgbilling.kernel.task.server.Validator;seltevo.billing.server.script.global.bean.GlobalScriptTimer;"
            + "ru.seltevo.bgbilling.kernel.task.server.TaskChekNewAddressCustom";

    public TaskConverter()
    {

        // The Setup is registered with setSetup before any other call. Its pool supplies the
        // single connection used for both reading and updating, which try-with-resources closes at
        // the end.
        Setup setup = new Setup( "data", "data" );
        Setup.setSetup( setup );
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            // Initialize plug-in manager
            BGPluginManagerServer.getManager().init( con, "?" );

            getLogger().info( "Получение текущего списка задач" );

            // The LEFT JOIN keeps task rows whose class_id has no scheduled_class entry. Their
            // class comes back null, and the update loop skips them.
            String query = "SELECT st.class_id, sc.class, sc.title, st.params FROM scheduled_tasks st LEFT JOIN scheduled_class sc ON st.class_id=sc.id";

            // The map is keyed by row number, and classIdMap keeps the class_id of each row. The
            // UPDATE below matches rows by class_id and params.
            Map<Integer, Pair<String, String>> classMap = new HashMap<>();
            Map<Integer, Integer> classIdMap = new HashMap<>();
            // Keyed by class name, so rows that share a class keep a single title. It is used only
            // in log lines.
            Map<String, String> taskTitleMap = new HashMap<>();

            try (PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery())
            {
                while( rs.next() )
                {
                    int classId = rs.getInt( "st.class_id" );
                    String taskClass = rs.getString( "sc.class" );
                    String taskTitle = rs.getString( "sc.title" );
                    String params = rs.getString( "st.params" );
                    Pair<String, String> pair = new Pair<>( taskClass, params );
                    // Both puts use classMap.size() before classMap grows, so the class id and the
                    // pair share one index: both keys are 0 for the first row and 1 for the
                    // second. Swapping these two lines would shift every classIdMap entry by one.
                    classIdMap.put( classMap.size(), classId );
                    classMap.put( classMap.size(), pair );
                    taskTitleMap.put( taskClass, taskTitle );
                }
                getLogger().info( "Всего загружено " + classMap.size() + " задач" );
            }

            // COALESCE on both sides lets a null params column match a null or empty value. A row
            // is found by the same class_id and params pair that was read for it, and one
            // execution updates every row sharing that pair.
            query = "UPDATE scheduled_tasks SET class=?, module_id=? WHERE class_id=? AND COALESCE(params,'')=COALESCE(?,'')";

            try (PreparedStatement ps = con.prepareStatement( query ))
            {
                getLogger().info( "Обновление задач..." );

                for( int key : classMap.keySet() )
                {
                    String clazz = classMap.get( key ).getFirst();
                    // Rows whose class is null or blank are skipped without any log line.
                    if( Utils.notBlankString( clazz ) )
                    {
                        // Parameters 1, 3 and 4 are set for every candidate row. Parameter 2 is
                        // set only once a module id is found, just before the update runs.
                        ps.setString( 1, clazz );
                        ps.setInt( 3, classIdMap.get( key ) );

                        String params = classMap.get( key ).getSecond();
                        ps.setString( 4, params );
                        String moduleId = null;
                        // Params can be null when the column is empty; then no mid is looked up.
                        if( params != null && params.contains( "mid" ) )
                        {
                            // group() returns the whole match, so params holding mid=12 yield
                            // mid=12, and the replace leaves 12. A bare mid= with no digits leaves
                            // an empty string, and the next sources are tried.
                            Pattern pattern = Pattern.compile( "mid=(\\d*)" );
                            java.util.regex.Matcher matcher = pattern.matcher( params );
                            if( matcher.find() )
                            {
                                String singleParam = matcher.group();
                                moduleId = singleParam.replace( "mid=", "" );
                            }
                        }
                        if( Utils.isBlankString( moduleId ) && oldKernelTasks.contains( clazz ) )
                        {
                            moduleId = "0";
                        }
                        if( Utils.isBlankString( moduleId ) )
                        {
                            // Last source: every task element in the TaskExecuter plug-in
                            // extensions is compared with this class. A match gives p followed by
                            // the plug-in UID, for example p5 for UID 5; if several plug-ins
                            // match, the last one scanned wins.
                            for( BGPlugInElement element : BGPluginManagerServer.getManager().getExtensions( TaskExecuter.class.getName(), false ) )
                            {
                                for( Element elem : XMLUtils.selectElements( element.getElement(), "//task" ) )
                                {
                                    String pluginClazz = elem.getAttribute( "class" );
                                    if( pluginClazz.equals( clazz ) )
                                    {
                                        moduleId = "p" + ((BGPluginServer) element.getPlugin()).getPluginUID();
                                    }
                                }
                            }
                        }
                        // A row with no module id from any source is left unchanged and is only
                        // reported as an error; the loop then moves on to the next row.
                        if( Utils.isBlankString( moduleId ) )
                        {
                            getLogger().error( "Не удалось обновить задачу " + taskTitleMap.get( clazz ) + "(" + clazz + ")." );
                        }
                        else
                        {
                            ps.setString( 2, moduleId );
                            ps.executeUpdate();
                            getLogger().info( "\tЗадача " + taskTitleMap.get( clazz ) + " обновлена успешно (class =  " + clazz + "; moduleId = " + moduleId + " )" );
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception, whether from the query, the plug-in setup or a single update, ends
            // the whole run here, and the remaining rows are not processed.
            logError( ex );
        }
    }

    public static void main(String[] args)
    {
        // Creating the object performs the whole conversion. System.exit then ends the JVM even if
        // non-daemon threads are still running.
        new TaskConverter();
        System.exit( 0 );
    }
}
