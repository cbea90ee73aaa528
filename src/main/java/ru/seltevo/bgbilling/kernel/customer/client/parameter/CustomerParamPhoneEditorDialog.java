package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.PhoneUtils;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneToolBar;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Редактор телефонов клиента (мобильных или стационарных): таблица номеров с именами. При
 * сохранении номера приводятся к виду по кодам из настройки сервера "phones.formats" и весь
 * список отправляется на сервер как массив контактов [{"name": имя, "value": номер}].
 */
public class CustomerParamPhoneEditorDialog extends BGEditorDialog<CustomerParamEditorData> {
    private final String formats;
    private final ParamPhoneTableModel tableModel = new ParamPhoneTableModel();
    private final BGUTable table = new BGUTable(tableModel);

    public CustomerParamPhoneEditorDialog(String title, CustomerParamEditorData data, String formats) {
        super(title, data, data.getClientContext());
        this.formats = formats;
    }

    @Override
    public void doDialogPanel() {
        List<ParamPhoneData> rows = new ArrayList<>();
        JSONArray array = data.getData();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                rows.add(new ParamPhoneData(item.optString("value"), item.optString("name")));
            }
        }
        tableModel.setData(rows);

        ParamPhoneToolBar toolBar = new ParamPhoneToolBar(table, tableModel);

        panel.add(new JLabel(data.getParameterTitle() + ":"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        panel.add(toolBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 500, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
    }

    @Override
    public boolean doApply() throws Exception {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }

        JSONArray array = new JSONArray();
        for (ParamPhoneData row : tableModel.getRows()) {
            String phone = Utils.maskNull(row.getPhone()).trim();
            // Пустые строки пропускаются.
            if (phone.isEmpty()) {
                continue;
            }
            // Номер должен содержать цифры и только допустимые для записи номера символы.
            if (!phone.matches("^[0-9+()\\-\\s]+$") || EntityAttrPhone.phoneUnformatted(phone).isEmpty()) {
                ClientUtils.showErrorMessageDialog("Некорректный номер телефона: " + phone);
                return false;
            }
            array.put(new JSONObject().put("name", Utils.maskNull(row.getComment()).trim()).put("value", PhoneUtils.phoneToFormat(formats, phone)));
        }

        data.getCustomerParamPanel().updateCustomerContact(data.getContactType(), array);
        return true;
    }
}
