package ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition;

import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;

/**
 * Условие отправки по группам договора (устаревшее): битовая маска групп.
 */
public class DispatchContractGroupCondition extends DispatchCondition {
    public static final String TYPE = "contractGroup";

    private long groups;

    public DispatchContractGroupCondition() {
        setType(TYPE);
    }

    public long getGroups() {
        return groups;
    }

    public void setGroups(long groups) {
        this.groups = groups;
    }

    @Override
    public String getData() {
        return String.valueOf(groups);
    }

    @Override
    public void setData(String data) {
        try {
            groups = data == null || data.isBlank() ? 0 : Long.parseLong(data.trim());
        } catch (NumberFormatException e) {
            groups = 0;
        }
    }
}
