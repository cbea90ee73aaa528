package ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base;

/**
 * Условие отправки рассылки. Хранится строкой таблицы dispatch_condition: тип условия и его данные.
 * Условия неизвестного типа сохраняются с теми же данными, что были прочитаны.
 */
public class DispatchCondition {
    private String type;
    private String data;

    public DispatchCondition() {
    }

    public DispatchCondition(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
