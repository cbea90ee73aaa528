/*
 * Lists the customer's bank details in an editable table with a toolbar and sends the whole list
 * to the owning CustomerParamPanel whenever the toolbar reports a change. setData loads rows from
 * a JSON array, and the toolbar works on the same table model. Its 'updateData' property change
 * triggers updateData, which rebuilds the JSON from every row. The edit action forwards to the
 * toolbar, so both routes use one editing path.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.JScrollPane;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankToolBar;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;

public class CustomerParamBankPanel extends CustomerParamCommonPanel {
    private ParamBankTableModel tableModel;
    private BGUTable table;
    private ParamBankToolBar toolBar;

    protected CustomerParamBankPanel(CustomerParamPanel customerParamPanel) {
        super(customerParamPanel);
        tableModel = new ParamBankTableModel();
        table = new BGUTable(tableModel);
        toolBar = new ParamBankToolBar(table, tableModel);
        // The toolbar signals finished edits with a property change named 'updateData'; changes
        // with any other name are ignored.
        toolBar.addPropertyChangeListener(evt -> {
            if ("updateData".equals(evt.getPropertyName())) {
                updateData();
            }
        });
    }

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        add(toolBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        BGSwingUtilites.handleEdit(table, this);
    }

    public void setData(JSONArray bankData) {
        // Clearing first makes repeated calls replace rows instead of appending; array items that
        // are not JSON objects are skipped, and missing fields become empty strings.
        tableModel.setData(Collections.emptyList());
        bankData.forEach(item -> {
            if (item instanceof JSONObject json) {
                tableModel.addRow(new ParamBankData(
                        json.optString("uuid"),
                        json.optString("bik"),
                        json.optString("name"),
                        json.optString("accountR"),
                        json.optString("accountC")
                ));
            }
        });
    }


    public void updateData() {
        JSONArray banks = new JSONArray();
        // Every row is sent, not only edited ones, so the panel gets the full replacement list; an
        // empty table sends an empty array.
        tableModel.getRows().forEach(row -> {
            JSONObject bank = new JSONObject().put("uuid", row.getUuid())
                    .put("bik", row.getBik())
                    .put("name", row.getName())
                    .put("accountR", row.getAccountR())
                    .put("accountC", row.getAccountC());
            banks.put(bank);
        });
        customerParamPanel.updateCustomerBank(banks);
    }

    @Override
    protected void initActions() {
        // Edit requests become an 'editItem' command on the toolbar, the same path its own edit
        // control uses.
        new AbstractBGUPanel.BGActionEdit(event -> toolBar.actionPerformed(new ActionEvent(this, 1, "editItem")));
    }
}
