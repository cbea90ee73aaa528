/*
 * Describes one scheduler task by class name, plugin flag, module, priority, params string, status
 * and comment, and exposes these to JAXB through annotated getters and chainable setters. It
 * converts to and from org.json objects using the string constants as keys, and the list methods
 * apply that conversion to each element. title is never written to JSON, so it is lost on a round
 * trip. The defaults differ between paths: a new instance has moduleId -2, priority 0 and ENABLE,
 * while fromJson with absent keys gives -1, 2 and DISABLE.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.common.Utils;

public class DependentTask implements Serializable {
	
	private static final long serialVersionUID = -6267878664713910978L;

	/**
	 * These constants are the JSON keys read by fromJson and written by toJson. Both methods must
	 * use the same names for a round trip to work.
	 */
	public static final String CLASS_NAME = "className";
	public static final String IS_PLUGIN = "isPlugin";
	public static final String MODULE_ID = "moduleId";
	public static final String MODULE_NAME = "moduleName";
	public static final String PARAMS = "params";
	public static final String PRIORITY = "priority";
	public static final String STATUS = "status";
	public static final String COMMENT = "comment";

	// Название задания
	private String title;

	// Название класса задания
	private String className;

	// Комментарий задания
	private String comment;

	// Признак, является ли задание из плагина
	private boolean isPlugin;

	// Идентификатор модуля
	private int moduleId = -2;

	// Название модуля
	private String moduleName;

	// Приоритет задания
	private int priority = 0;

	// Параметры задания
	private String params;

	// Статус задания
	private TaskStatus taskStatus = TaskStatus.ENABLE;

	@XmlAttribute
	public String getTitle() {
		return title;
	}

	public DependentTask setTitle(String title) {
		this.title = title;
		return this;
	}

	@XmlAttribute
	public String getClassName() {
		return className;
	}

	public DependentTask setClassName(String className) {
		this.className = className;
		return this;
	}

	@XmlAttribute
	public boolean isPlugin() {
		return isPlugin;
	}

	public DependentTask setPlugin(boolean plugin) {
		isPlugin = plugin;
		return this;
	}

	@XmlAttribute
	public int getModuleId() {
		return moduleId;
	}

	public DependentTask setModuleId(int moduleId) {
		this.moduleId = moduleId;
		return this;
	}

	@XmlAttribute
	public String getModuleName() {
		return moduleName;
	}

	public DependentTask setModuleName(String moduleName) {
		this.moduleName = moduleName;
		return this;
	}

	@XmlAttribute
	public int getPriority() {
		return priority;
	}

	public DependentTask setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	@XmlElement
	public String getParams() {
		return params;
	}

	public DependentTask setParams(String params) {
		this.params = params;
		return this;
	}

	@XmlAttribute
	public TaskStatus getTaskStatus() {
		return taskStatus;
	}

	public DependentTask setTaskStatus(TaskStatus taskStatus) {
		this.taskStatus = taskStatus;
		return this;
	}

	@XmlAttribute
	public String getComment() {
		return comment;
	}

	public DependentTask setComment(String comment) {
		this.comment = comment;
		return this;
	}

	/**
	 * With org.json, putting a null value removes the key. A null className, moduleName, params or
	 * comment is therefore left out, and fromJson later fills it with "".
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(CLASS_NAME, getClassName());
		json.put(IS_PLUGIN, isPlugin());
		json.put(MODULE_ID, getModuleId());
		json.put(MODULE_NAME, getModuleName());
		json.put(PARAMS, getParams());
		json.put(PRIORITY, getPriority());
		// The status is written through TaskStatus.getStatus(). fromJson treats only the integer 1
		// as ENABLE.
		json.put(STATUS, getTaskStatus().getStatus());
		json.put(COMMENT, getComment());
		return json;
	}

	/**
	 * Absent or unparsable values fall back to defaults. For example, {"className":"X"} gives
	 * moduleId -1, priority 2, params "" and DISABLE, because the missing status reads as 0.
	 */
	public static DependentTask fromJson(JSONObject json) {
		DependentTask task = new DependentTask();
		task.setClassName(json.optString(CLASS_NAME, ""))
				.setPlugin(json.optBoolean(IS_PLUGIN, false))
				.setModuleId(json.optInt(MODULE_ID, -1))
				.setModuleName(json.optString(MODULE_NAME, ""))
				.setParams(json.optString(PARAMS, ""))
				.setPriority(json.optInt(PRIORITY, 2))
				.setTaskStatus(json.optInt(STATUS, 0)==1? TaskStatus.ENABLE : TaskStatus.DISABLE)
				.setComment(json.optString(COMMENT, ""));
		return task;
	}

	/**
	 * A list that Utils.isEmptyCollection reports as empty yields an empty array rather than null.
	 */
	public static JSONArray toJSONArray(List<DependentTask> taskList) {
		JSONArray array = new JSONArray();
		if (Utils.isEmptyCollection(taskList)) return array;

		taskList.forEach(t -> array.put(t.toJson()));
		return array;
	}

	/**
	 * A null array yields an empty list. Otherwise, elements are converted by index, keeping their
	 * order.
	 */
	public static List<DependentTask> fromJSONArray(JSONArray array) {
		List<DependentTask> result = new LinkedList<>();
		if (array != null) {
			for(int i = 0; i < array.length(); i++) {
				result.add(fromJson(array.optJSONObject(i)));
			}
		}
		return result;
	}
}
