/*
 * Holds a task parameter's key, title and default value. The setters return this, so the values
 * can be chained in one expression.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

/**
 * Параметр задачи.
 */
public class TaskParameter {
    private String key;
    private String title;
    private String defaultValue;

    /**
     * Возвращает ключ.
     */
    public String getKey() {
        return key;
    }

    /**
     * Возвращает заголовок.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Возвращает значение по умолчанию.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns this instance, so a call such as new TaskParameter().setKey(k).setTitle(t) builds
     * the whole parameter in one chain.
     */
    public TaskParameter setKey(String key) {
        this.key = key;
        return this;
    }

    public TaskParameter setTitle(String title) {
        this.title = title;
        return this;
    }

    public TaskParameter setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }
}
