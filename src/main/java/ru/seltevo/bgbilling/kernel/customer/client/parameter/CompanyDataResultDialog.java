/*
 * Shows company details received as JSON next to the customer's current parameter values, and
 * writes the rows the user picks back to the customer and the contract. The constructor wires a
 * click handler that toggles a row's update flag. doDialogPanel fills the table through
 * convertToModel and places a status header above it. On apply, doApply sends each chosen row to
 * CustomerService, creating the customer first when the context has none. It then passes every
 * sent value, with the received bgMapping, to CustomerParameterProviderService and reloads the
 * open tab of this contract.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Диалог с полученными данными о компании
 */
public final class CompanyDataResultDialog extends BGEditorDialog<JSONObject> {

    private final BGUTable table;
    /**
     * Shared by the click handler, which flips needUpdate on its rows, and by doApply, which reads
     * those flags to decide what to send.
     */
    private final CompanyDataTableModel tableModel;
    /**
     * Values currently stored for the customer, keyed by Customer.Keys; a null argument becomes an
     * empty object, so every row then shows an empty string in the 'Из параметров' column.
     */
    private final JSONObject oldData;

    public CompanyDataResultDialog(ClientContext context, JSONObject data, JSONObject oldData) {
        super("Полученные данные о компании", data, context);

        this.oldData = oldData != null ? oldData : new JSONObject();
        this.table = new BGUTable(tableModel = new CompanyDataTableModel());
        this.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left click anywhere on a row flips that row's needUpdate directly on the row
                // object, and repaint redraws the 'Обновить' column from it.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    CompanyDataModel model = tableModel.getSelectedRow();
                    model.needUpdate = !model.needUpdate;
                    table.repaint();
                }

            }
        });
    }

    @Override
    public void doDialogPanel() {
        super.setDialogSize(new Dimension(1200, 400));
        JSONObject data = getData();
        tableModel.setData(convertToModel(data));
        // gridy -1 is GridBagConstraints.RELATIVE, so each component goes below the previous one;
        // the header has weighty 0 and the table weighty 1, so the table takes all extra height.
        panel.add(this.companyStatePanel(data),
                new GridBagConstraints(0, -1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        panel.add(new JScrollPane(table),
                new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Формирование панели общей информации о статусе компании
     *
     * @param data данные о компании
     * @return панель со статусом
     */
    private JPanel companyStatePanel(JSONObject data) {
        JPanel statePanel = new JPanel(new GridBagLayout());
        // optBoolean gives false when isActive is absent, so data without a status shows the lock
        // icon and 'Возможно ликвидирована'.
        if (data.optBoolean("isActive")) {
            statePanel.add(new JLabel(ClientUtils.getIcon("fugue/tick-circle.png")),
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 0, 5, 0), 0, 0));

            statePanel.add(new JLabel("Действующая организация"),
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 3, 5, 0), 0, 0));
        } else {
            statePanel.add(new JLabel(ClientUtils.getIcon("lock.gif")),
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 0, 5, 0), 0, 0));

            statePanel.add(new JLabel("Возможно ликвидирована"),
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 3, 5, 0), 0, 0));
        }
        return statePanel;
    }

    /**
     * Преобразование полученных данных в модель для таблицы
     *
     * @param data данные
     * @return модель для таблицы
     */
    private List<CompanyDataModel> convertToModel(JSONObject data) {
        // Builds eight rows in fixed order; each pairs a Customer.Keys with the name used for it
        // in the contract update, the received value and the stored value, and optString turns
        // missing fields into empty strings.
        List<CompanyDataModel> models = new ArrayList<>();
        models.add(new CompanyDataModel(
                Customer.Keys.NAME,
                "fullTitle",
                data.optString("fullTitle"),
                oldData.optString(Customer.Keys.NAME.key())));
        models.add(new CompanyDataModel(
                Customer.Keys.INN,
                "inn",
                data.optString("inn"),
                oldData.optString(Customer.Keys.INN.key())));
        models.add(new CompanyDataModel(
                Customer.Keys.OGRN,
                "ogrn",
                data.optString("ogrn"),
                oldData.optString(Customer.Keys.OGRN.key())));
        models.add(new CompanyDataModel(
                Customer.Keys.KPP,
                "kpp",
                data.optString("kpp"),
                oldData.optString(Customer.Keys.KPP.key())));

        // The legal and postal address rows both take the single received address and share
        // keyName 'address', so in doApply the second write replaces the first with the same
        // value.
        models.add(new CompanyDataModel(
                Customer.Keys.U_ADDRESS,
                "address",
                data.optString("address"),
                oldData.optString(Customer.Keys.U_ADDRESS.key())));

        models.add(new CompanyDataModel(
                Customer.Keys.P_ADDRESS,
                "address",
                data.optString("address"),
                oldData.optString(Customer.Keys.P_ADDRESS.key())));

        JSONObject supervisor = data.optJSONObject("supervisor");
        if (supervisor == null) {
            // данных о руководителе может не быть
            supervisor = new JSONObject();
        }
        // keyName here is a dotted string such as 'supervisor.name', which doApply puts as one
        // flat key in the contract update JSON rather than as a nested object.
        models.add(new CompanyDataModel(
                Customer.Keys.DIRECTOR_NAME,
                "supervisor.name",
                supervisor.optString("name"),
                oldData.optString(Customer.Keys.DIRECTOR_NAME.key())));

        models.add(new CompanyDataModel(
                Customer.Keys.DIRECTOR_POSITION,
                "supervisor.position",
                supervisor.optString("position"),
                oldData.optString(Customer.Keys.DIRECTOR_POSITION.key())));

        return models;
    }

    @Override
    public boolean doApply() throws Exception {
        List<CompanyDataModel> dataOfTable = tableModel.getRows();
        // No ticked rows means update everything: with 3 of 8 ticked the prompt names 3 and only
        // those rows are sent; with none ticked all 8 are sent.
        long selectedParametersForUpdate = dataOfTable.stream().filter(model -> model.needUpdate).count();

        String msg = selectedParametersForUpdate == 0 ?
                "Обновить все параметры договора" :
                "Обновить выбранные " + selectedParametersForUpdate + " параметр(ов)?";
        if (ClientUtils.confirm(msg, "Обновление параметров")) {
            CustomerService service;
            JSONObject dataForUpdateContractParameters = new JSONObject();
            // bgMapping is passed on from the received data as it is; org.json's get throws
            // JSONException if that key is absent.
            dataForUpdateContractParameters.put("bgMapping", getData().get("bgMapping"));
            service = clientContext.getPort(CustomerService.class, 0);
            int customerId = clientContext.getCustomerId();

            for (CompanyDataModel companyDataModel : dataOfTable) {
                if (selectedParametersForUpdate != 0 && !companyDataModel.needUpdate) {
                    //Если выбрана обработка несколько полей, а текущее поле не выбрано,пропускаем обработку
                    continue;
                }
                // With no customer linked yet, the first processed row creates one for the
                // contract and reloads its parameters into the context, so later rows reuse the
                // new id and see the new customer JSON.
                if (customerId == 0) {
                    customerId = service.customerNewSet(clientContext.getContractId());
                    clientContext.setCustomer(new JSONObject(service.customerParameterGet(clientContext.getContractId())));
                }

                // The customer JSON is taken after any creation above; its 'customer' part is
                // replaced by the one each update returns, so the context follows the server's
                // state row by row.
                JSONObject customer = clientContext.getCustomer();
                String result = service.customerParameterUpdate(
                        customerId,
                        companyDataModel.key.key(),
                        companyDataModel.getValue());

                if (result != null) {
                    customer.put("customer", new JSONObject(result).getJSONObject("customer"));
                }

                // Every row sent to the customer is also recorded under its keyName for the single
                // contract-parameter update after the loop.
                dataForUpdateContractParameters.put(companyDataModel.keyName, companyDataModel.getValue());
            }
            // Runs once after all rows, carrying bgMapping plus each value sent above.
            clientContext.getPort(CustomerParameterProviderService.class, 0)
                    .updateContractParameters(clientContext.getContractId(),
                            dataForUpdateContractParameters.toString());
            // обновляем данные параметров во вкладках
            for (JPanel tab : BGClientBase.getFrame().getTabbedPane().getTabList()) {
                // Only tabs whose id is 'contract_' plus this contract id reload, e.g.
                // 'contract_42' for contract 42; other contracts' tabs keep their data.
                if (tab instanceof BGTabPanel tabPanel) {
                    if (tabPanel.getTabId().equals("contract_" + clientContext.getContractId())) {
                        tabPanel.setData();
                    }
                }
            }
            // true after the update is done; false when the user declines the prompt, in which
            // case nothing is sent.
            return true;
        }
        return false;
    }

    /**
     * Модель для таблицы диалога
     */
    public final class CompanyDataModel {

        /**
         * Row caption, taken from the key's description by the four-argument constructor.
         */
        public String title;
        public Customer.Keys key;
        /**
         * Name written into the contract update JSON in doApply; it can differ from key.key(),
         * e.g. 'fullTitle' for the name row.
         */
        public String keyName;
        public String value;
        /**
         * Value the customer has now, shown for comparison only; doApply never sends it.
         */
        public String oldValue;
        /**
         * Starts false, so no row is preselected; toggled only by the table click handler.
         */
        public boolean needUpdate;

        /**
         * Leaves every field null and needUpdate false.
         */
        public CompanyDataModel() {
            // нет действий
        }

        public CompanyDataModel(Customer.Keys key, String keyName, String value, String oldValue) {
            this.title = key.description();
            this.key = key;
            this.keyName = keyName;
            this.value = value;
            this.oldValue = oldValue;
        }

        public Customer.Keys getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getTitle() {
            return title;
        }

        public boolean isNeedUpdate() {
            return needUpdate;
        }
    }

    /**
     * Модель таблицы
     */
    private final class CompanyDataTableModel extends BGTableModel<CompanyDataModel> {

        public CompanyDataTableModel() {
            super("companyDataTable");
        }

        @Override
        protected void initColumns() {
            // The last argument of each column names a CompanyDataModel property that has a
            // matching getter; the 'Обновить' column reflects needUpdate as toggled by clicks.
            addColumn("Название", 130, 130, 130, "title");
            addColumn("Значение", -1, -1, -1, "value");
            addColumn("Из параметров", -1, -1, -1, "oldValue");
            addColumn("Обновить", 100, 100, 100, "needUpdate");
        }
    }
}
