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
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailToolBar;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Редактор адресов e-mail клиента: таблица адресов с именами; при сохранении весь список
 * отправляется на сервер как массив контактов [{"name": имя, "value": адрес}].
 */
public class CustomerParamEmailEditorDialog extends BGEditorDialog<CustomerParamEditorData> {
    private static final String EMAIL_REGEXP = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    private final EmailTableModel tableModel = new EmailTableModel();
    private final BGUTable table = new BGUTable(tableModel);

    public CustomerParamEmailEditorDialog(String title, CustomerParamEditorData data) {
        super(title, data, data.getClientContext());
    }

    @Override
    public void doDialogPanel() {
        List<ParamEmailData> rows = new ArrayList<>();
        JSONArray array = data.getData();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                rows.add(new ParamEmailData(item.optString("value"), item.optString("name")));
            }
        }
        tableModel.setData(rows);

        ParamEmailToolBar toolBar = new ParamEmailToolBar(table, tableModel);

        panel.add(new JLabel(data.getParameterTitle() + ":"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        panel.add(toolBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 500, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
    }

    @Override
    public boolean doApply() throws Exception {
        // Значение, ещё находящееся в редакторе ячейки, переносится в строку до проверки.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }

        JSONArray array = new JSONArray();
        for (ParamEmailData row : tableModel.getRows()) {
            String email = Utils.maskNull(row.getEmail()).trim();
            // Пустые строки пропускаются.
            if (email.isEmpty()) {
                continue;
            }
            if (!email.matches(EMAIL_REGEXP)) {
                ClientUtils.showErrorMessageDialog("Некорректный адрес e-mail: " + email);
                return false;
            }
            array.put(new JSONObject().put("name", Utils.maskNull(row.getComment()).trim()).put("value", email));
        }

        data.getCustomerParamPanel().updateCustomerContact(data.getContactType(), array);
        return true;
    }

    private static class EmailTableModel extends BGTableModel<ParamEmailData> {
        public EmailTableModel() {
            super(EmailTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("E-mail", 200, 300, 400, "email", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Имя", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object val, int rowIndex, int columnIndex) {
            ParamEmailData emailData = getRows().get(rowIndex);
            String identifier = getIdentifier(columnIndex);
            if ("email".equals(identifier)) {
                emailData.setEmail((String) val);
            } else if ("comment".equals(identifier)) {
                emailData.setComment((String) val);
            }
        }
    }
}
