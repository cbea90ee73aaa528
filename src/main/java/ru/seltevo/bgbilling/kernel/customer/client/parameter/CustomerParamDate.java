package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import seltevo.billing.module.common.BGControlPanelDateNoB;

import java.util.Calendar;

import ru.seltevo.common.TimeUtils;

/**
 * Поле даты параметра клиента (например, дата рождения). Значение хранится в виде yyyy-MM-dd и
 * сохраняется сразу после выбора даты в календаре.
 */
public class CustomerParamDate extends BGControlPanelDateNoB {
    private static final String FORMAT = "yyyy-MM-dd";

    private final String fieldKey;
    private final CustomerParamPanel customerParamPanel;
    private String oldValue = "";

    public CustomerParamDate(String key, CustomerParamPanel customerParamPanel) {
        this.fieldKey = key;
        this.customerParamPanel = customerParamPanel;

        // Слушатели действий вызываются только при выборе даты пользователем, поэтому setData
        // повторного сохранения не вызывает.
        addActionListener(e -> {
            if (customerParamPanel.getContext().getCustomerId() <= 0) {
                return;
            }
            Calendar calendar = getDateCalendar();
            String value = calendar == null ? "" : TimeUtils.format(calendar, FORMAT);
            if (!oldValue.equals(value)) {
                customerParamPanel.updateCustomerValue(fieldKey, value);
                oldValue = value;
            }
        });
    }

    public void setData() {
        Object value = customerParamPanel.getContext().getCustomer().optQuery(fieldKey);
        oldValue = (value == null) ? "" : String.valueOf(value);
        setDateCalendar(oldValue.isEmpty() ? null : TimeUtils.parseCalendar(oldValue, FORMAT));
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
