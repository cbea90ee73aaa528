package ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;

/**
 * Условие отправки по меткам договора: коды меток через запятую.
 */
public class DispatchContractLabelCondition extends DispatchCondition {
    public static final String TYPE = "contractLabel";

    private Set<Integer> labels = new TreeSet<>();

    public DispatchContractLabelCondition() {
        setType(TYPE);
    }

    public Set<Integer> getLabels() {
        return labels;
    }

    public void setLabels(Set<Integer> labels) {
        this.labels = labels;
    }

    @Override
    public String getData() {
        if (labels == null) {
            return "";
        }
        return labels.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

    @Override
    public void setData(String data) {
        labels = new TreeSet<>();
        if (data == null) {
            return;
        }
        for (String part : data.split(",")) {
            part = part.trim();
            if (!part.isEmpty()) {
                try {
                    labels.add(Integer.valueOf(part));
                } catch (NumberFormatException e) {
                    // не число - пропускается
                }
            }
        }
    }
}
