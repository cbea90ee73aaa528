/*
 * Shows the recent change history of one customer parameter in a table dialog. The constructor
 * builds the layout and asks the customer service for the parameter's history. It wraps each JSON
 * entry in a RowData row, hands the list to the inner table model and then opens the dialog. The
 * inner model resolves the "user" column through a user directory taken from the panel's context,
 * and reads the other columns straight from each row's JSON. A loading error is shown in an error
 * dialog, and the window still opens with an empty table.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.JSONArray;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;

public class CustomerParamHistoryDialog {
    private CustomerParamPanel customerParamPanel = null;

    public CustomerParamHistoryDialog(String title, String key, CustomerParamPanel customerParamPanel) {
        // This must be assigned before the table model is created, because the inner model's
        // constructor reads this field to fetch the user directory.
        this.customerParamPanel = customerParamPanel;

        HistoryTableModel tableModel = new HistoryTableModel();
        BGUTable table = new BGUTable(tableModel);

        JTextField labelField = new JTextField(title);
        labelField.setHorizontalAlignment(SwingConstants.CENTER);
        labelField.setFont(labelField.getFont().deriveFont(Font.BOLD));
        // The background is read before the field is made read-only and set again afterwards, so
        // the title keeps the look it had while editable.
        Color c = labelField.getBackground();
        labelField.setEditable(false);
        labelField.setBackground(c);

        JPanel paramPanel = new JPanel(new GridBagLayout());
        paramPanel.add(new JLabel("Параметр:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // Weight 1.0 lets the title field take all extra width, while the label on its left keeps
        // its natural size.
        paramPanel.add(labelField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 0, 0), 0, 0));

        Dimension d = new Dimension(800, 300);
        JScrollPane sp = new JScrollPane(table);
        sp.setMinimumSize(d);
        sp.setPreferredSize(d);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.add(paramPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // Only the scroll pane has weight, so resizing the dialog grows the table and leaves the
        // title row at its height.
        contentPanel.add(sp, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 0, 0, 0), 0, 0));

        try {
            // The service returns a JSON array as a string, and each element becomes one table row
            // in the order the server sent it.
            JSONArray array = new JSONArray(customerParamPanel.getCustomerService().customerParameterHistory(customerParamPanel.getContext().getCustomerId(), key, 50));
            List<RowData> data = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                data.add(new RowData(array.getJSONObject(i)));
            }
            tableModel.setData(data);
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        ClientUtils.showDialog(contentPanel, "История изменения параметра", -1);
    }

    class HistoryTableModel extends BGTableModel<RowData> {
        Directory<UserInfo> directory = null;

        public HistoryTableModel() {
            super(HistoryTableModel.class.getName());
            try {
                // The directory is fetched once per model, and every "user" cell is looked up in
                // it.
                directory = customerParamPanel.getContext().getDirectory(UserInfo.class, 0);
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        @Override
        protected void initColumns() {
            addColumn("Дата изменения", 180, 180, 180, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Изменил", 200, 200, 200, "user", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Значение", 100, 100, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(RowData val, int col) throws BGException {
            String colId = getIdentifier(col);

            // An author id missing from the directory shows as "#" plus the id, for example "#42".
            // An entry without userId gets optInt's default of 0, so it shows as "#0" unless a
            // user 0 is known.
            if ("user".equals(colId)) {
                int userId = val.getJson().optInt("userId");
                UserInfo userInfo = directory.get(userId);

                return userInfo != null ? userInfo.getName() : "#" + userId;
            }

            // The "date" and "value" columns come straight from the row's JSON under the column
            // id, or are null when the key is absent.
            return val.getJson().opt(colId);
        }
    }
}
