/*
 * Serves the scheduler web service. It reads and edits scheduled task definitions through a
 * SchedulerManager that is built once in init, and it queues immediate runs through a
 * RunTaskDataManager built per call on a fresh connection. Task lists get display names filled in
 * from the plugin manager or ModuleCache. The module and plugin lists and the available task lists
 * come from TaskCache. Adding, updating or deleting a definition publishes a
 * ScheduledTaskReloadEvent so the scheduler picks up the change. Every method that uses the
 * manager field depends on init having run first.
 */
package ru.seltevo.bgbilling.kernel.task.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.TaskBaseRunner;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerManager;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService")
public class SchedulerServiceImpl extends AbstractService implements SchedulerService {

    private SchedulerManager manager;

    @PostConstruct
    public void init()
    {
        manager = new SchedulerManager(getConnection());
    }

    /**
     * Fills display names in place on the list the manager returns. An untitled batch task gets a
     * title built from its child count and its comment. When the comment is blank, the first
     * child's title is used instead: a blank-titled batch of 3 whose first child is titled Backup
     * ends in "(Задач: 3) => Backup". With a blank comment and an empty child list, the blank
     * comment itself is appended.
     */
    @Override
    public List<LightweightTaskData> getSchedulerTasks(String moduleId) throws Exception {
        List<LightweightTaskData> result = manager.getTaskList(moduleId);
        result.forEach(task -> {
            task.setModuleName(getModuleName(task.isPlugin(), task.getModuleId()));
            List<DependentTask> dependentTasks = task.getDependentTasks();
            // Tasks without a dependent-task list keep their title and only get their own module
            // name.
            if (dependentTasks != null) {
                if (Utils.isBlankString(task.getTitle())) {
                    String comment = task.getComment();
                    if (Utils.isBlankString(comment) && !dependentTasks.isEmpty())
                        comment = dependentTasks.get(0).getTitle();
                    task.setTitle("Пакетное задание (Задач: " + dependentTasks.size() + ") => " + comment);
                }
                dependentTasks.forEach(t -> t.setModuleName(getModuleName(t.isPlugin(), t.getModuleId())));
            }
        });
        return result;
    }

    /**
     * Plugins are looked up by UID, with a labelled fallback naming the ID when the plugin is
     * absent. Module 0 is the kernel. A positive ID is looked up in ModuleCache; a miss is logged
     * and returns "??? [ID#n]", for example "??? [ID#5]" for a missing module 5. Negative IDs give
     * an empty string.
     */
    private String getModuleName(boolean isPlugin, int moduleId) {
        if (isPlugin) {
            return BGPluginManagerServer.getManager().optPluginByUID(moduleId)
                    .map(a -> a.getName())
                    .orElse("Плагин ID#" + moduleId + " (не доступен)");
        } else {
            if (moduleId == 0) {
                return "Ядро";
            } else if (moduleId > 0) {
                BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
                if (bgModule != null) {
                    return bgModule.getTitle();
                } else {
                    getLogger().error("Module not found in ModuleCache for ID#{}", moduleId);
                }
            }
            return moduleId < 0 ? "" : "??? [ID#" + moduleId + "]";
        }
    }

    /**
     * Builds a selector list. Fixed entries come first: "-2" for nothing selected and "0" for the
     * kernel. Then a "-1" header precedes the modules and a second "-1" header precedes the
     * plugins, so the key -1 appears twice. Modules use their numeric id and plugins use "p" plus
     * the UID, the same keys TaskCache uses. Only entries with at least one registered task are
     * listed.
     */
    @Override
    public List<KeyValue> getModuleAndPluginList() throws Exception
    {
        List<KeyValue> result = new ArrayList<KeyValue>();
        result.add(new KeyValue("-2", "Не выбрано"));
        result.add(new KeyValue("0", "Ядро"));
        result.add(new KeyValue("-1", "Модули"));
        for (BGModule module : ModuleCache.getInstance().getModulesList())
        {
            Map<String, String> moduleTasks = TaskCache.getInstance().getModuleTasks(String.valueOf(module.getId()));
            if (moduleTasks != null && !moduleTasks.isEmpty())
                result.add(new KeyValue(String.valueOf(module.getId()), module.getTitle()));
        }

        result.add(new KeyValue("-1", "Плагины"));
        for (String pluginId : BGPluginManagerServer.getManager().getPluginsMap().keySet())
        {
            BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(pluginId);
            Map<String, String> pluginTasks = TaskCache.getInstance().getModuleTasks("p" + plugin.getPluginUID());
            if (pluginTasks != null && !pluginTasks.isEmpty())
                result.add(new KeyValue("p" + plugin.getPluginUID(), plugin.getName()));
        }
        return result;
    }

    @Override
    public List<KeyValue> getAvailableSchedulerTasks(String moduleId) throws Exception {
        // Takes moduleId in the same key format as above and copies the entries in the map's
        // iteration order. An unknown or empty id gives an empty list, not null.
        List<KeyValue> result = new ArrayList<KeyValue>();
        Map<String, String> availableTasks = TaskCache.getInstance().getModuleTasks(moduleId);
        if (availableTasks != null && availableTasks.size() > 0) {
            for (String key : availableTasks.keySet()) {
                result.add(new KeyValue(key, availableTasks.get(key)));
            }
        }
        return result;
    }

    /**
     * Получить количество задач, выполняемых в данный момент
     */
    @Override
    public int getActiveTaskCount() throws Exception
    {
        // A local manager on a new connection, shadowing the field; the count comes from the
        // run-task data, not from the scheduler definitions.
        RunTaskDataManager manager = new RunTaskDataManager(getConnection());
        return manager.getTaskCount();
    }

    @Override
    public void updateTask(LightweightTaskData task) throws Exception {
        // An id above zero means an existing row to update; zero or negative is inserted as a new
        // task.
        if (task.getId() > 0) {
            manager.updateTask(task);
        } else {
            manager.addTask(task);
        }
        EventProcessor.getInstance().publish(new ScheduledTaskReloadEvent());
    }

    @Override
    public void deleteTask(int taskId) throws Exception {
        manager.deleteTask(taskId);
        manager.deleteTaskLog();
        // the scheduler drops the deleted task too
        EventProcessor.getInstance().publish(new ScheduledTaskReloadEvent());
    }

    @Override
    public void immediateRun(LightweightTaskData task) throws Exception {
        // Both immediate-run calls only queue a TaskBaseRunner; true here and false in
        // immediateRunOneTask is passed through as its isPackageTask flag. Unlike updateTask, no
        // reload event is published.
        addTaskToTable(task, true);
    }

    @Override
    public void immediateRunOneTask(LightweightTaskData task) throws Exception {
        addTaskToTable(task, false);
    }

    private void addTaskToTable(LightweightTaskData task, boolean isPackageTask) throws Exception {
        if (task != null) {
            // The runner is stamped with the current time when it is queued; a null task raises
            // BGMessageException instead.
            new RunTaskDataManager(getConnection()).addTask(new TaskBaseRunner(task, new Date(), isPackageTask));
        } else {
            throw new BGMessageException("Task is null!");
        }
    }

    @Override
    public List<RunningTask> getRunningTaskList() throws Exception{
        return manager.getRunningTaskList();
    }

    @Override
    public List<PeriodicTask> getPeriodicTaskList() throws Exception{
        return manager.getPeriodicTaskList();
    }

    @Override
    public void deleteCurrentRunTask(int taskId) throws Exception{
        manager.deleteCurrentRunTask(taskId);
    }

    @Override
    public SearchResult<SchedulerTaskLog> getTaskLog(int taskId, Period period, Page page) throws Exception {
        // The result carries the period and page and is given an empty list, which the manager
        // fills in place; the caller gets back the same object.
        SearchResult<SchedulerTaskLog> searchResult = new SearchResult<SchedulerTaskLog>(period, page);
        searchResult.setList(new ArrayList<SchedulerTaskLog>());
        manager.getTaskLog(taskId, searchResult);
        return searchResult;
    }

    @Override
    /**
     * Возвращает список параметров задачи имя которой задается параметром className,
     * см. TaskBase#taskParameters()
     */
    public String getTaskParameters(String className) throws Exception
    {
        JSONArray array = new JSONArray();
        // A blank name gives "[]". An unknown class name makes Class.forName throw
        // ClassNotFoundException, which the method passes on to the caller.
        if (!Utils.isBlankString(className)) {
            //Получим класс и затем его параметры
            Class<?> clazz = Class.forName(className);
            // A class that is not a TaskBase also gives "[]". Otherwise a throwaway instance is
            // built through the public no-arg constructor just to read its parameters, without
            // running initTask. Each parameter becomes an object such as
            // {"key":"k","title":"t","defaultValue":"v"}.
            if (TaskBase.class.isAssignableFrom(clazz)) {
                List<TaskParameter> taskParameters = ((TaskBase) clazz.asSubclass(TaskBase.class).getConstructor().newInstance()).taskParameters();
                taskParameters.forEach(a -> {
                    JSONObject json = new JSONObject()
                            .put("key", a.getKey())
                            .put("title", a.getTitle())
                            .put("defaultValue", a.getDefaultValue());
                    array.put(json);
                });
            }
        }
        return array.toString();
    }
}
