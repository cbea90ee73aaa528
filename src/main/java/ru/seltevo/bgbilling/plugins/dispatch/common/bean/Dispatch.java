package ru.seltevo.bgbilling.plugins.dispatch.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;

/**
 * Рассылка: название и условия отправки.
 */
public class Dispatch {
    private int id;
    private String title;
    private List<DispatchCondition> conditions = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<DispatchCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<DispatchCondition> conditions) {
        this.conditions = conditions;
    }
}
