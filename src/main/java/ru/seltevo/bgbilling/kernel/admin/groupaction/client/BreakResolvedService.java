/*
 * Builds the form for a group operation that either breaks allowed services for a period or
 * deletes them on many contracts. The user picks a module, a period and an action, and the
 * module's services appear in a PatternModuleServicePanel. setData lists only those AdminService
 * modules whose client package has a ServicePropertiesPanel class that ServicePanel accepts.
 * doItemOperation builds a "contract"/"ContractGroupOperation" Request with type, dates, contract
 * ids, module id and serialised service ids, and sends it through TransferManager. Each change of
 * the module combo reloads the service panel via showConfigPanel.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleServicePanel;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.common.Utils;

public class BreakResolvedService extends ContractGroupOperation.ContractGroupOperationItem {
    /**
     * Created with module id -1. showConfigPanel sets the id of the selected module.
     */
    PatternModuleServicePanel servicePanel = new PatternModuleServicePanel(-1);
    /**
     * "Break" starts selected, so the period starts enabled and a breakResolvedService request is
     * sent unless Delete is chosen.
     */
    private JRadioButton br = new JRadioButton("Прервать", true);
    private JRadioButton del = new JRadioButton("Удалить", false);
    private BGComboBox<ComboBoxItem> modules_CB = new BGComboBox<>();
    private BGControlPanelPeriod period = new BGControlPanelPeriod();

    public BreakResolvedService() {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception {

        JPanel leftPanel = new JPanel(new GridBagLayout());
        JPanel modulePanel = new JPanel(new GridBagLayout());
        JPanel actionPanel = new JPanel(new GridBagLayout());

        leftPanel.add(modulePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        leftPanel.add(period, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        leftPanel.add(actionPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        modulePanel.setBorder(new BGTitleBorder("Модуль"));
        modulePanel.add(modules_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        actionPanel.setBorder(new BGTitleBorder("Действие"));

        actionPanel.add(br, new GridBagConstraints(0, 0, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        actionPanel.add(del, new GridBagConstraints(1, 0, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.add(leftPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 0), 0, 0));

        add(servicePanel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // The start date defaults to today, so a break request has date1 unless the user clears
        // it.
        period.setDateCalendar1(new GregorianCalendar());

        modules_CB.addItemListener(e -> showConfigPanel());

        // Placing both buttons in one group makes them exclusive, so exactly one of the two type
        // branches in doItemOperation runs.
        ButtonGroup group = new ButtonGroup();

        group.add(del);
        group.add(br);

        br.setActionCommand("br");
        del.setActionCommand("del");

        // One shared listener for both buttons. Choosing "del" disables the period, because delete
        // requests carry no dates; any other command enables it again.
        ActionListener ales = e -> setPeriodVisible(e);

        del.addActionListener(ales);
        br.addActionListener(ales);

    }

    private void setPeriodVisible(ActionEvent e) {
        if (e.getActionCommand().equals("del")) {
            period.setEnabled(false);
        } else {
            period.setEnabled(true);
        }
    }

    @Override
    protected void setData() {
        setModule();
    }

    @Override
    protected boolean doItemOperation(String cids) {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractGroupOperation");

        // Only the break branch checks and sends dates. Its missing-start check returns false
        // before any request is sent.
        if (br.isSelected()) {
            request.setAttribute("type", "breakResolvedService");

            if (Utils.isEmptyString(period.getDateString1())) {
                ClientUtils.showErrorMessageDialog("Укажите начало периода");
                return false;
            }

            // Only the start date is required; date2 is sent exactly as the period panel returns
            // it.
            request.setAttribute("date1", period.getDateString1());
            request.setAttribute("date2", period.getDateString2());
        }

        if (del.isSelected()) {
            request.setAttribute("type", "deleteResolvedService");
        }

        request.setAttribute("cids", cids);
        // The module id comes from the combo's selected item, with -1 sent when no number can be
        // parsed from it.
        request.setAttribute("mids", Utils.parseInt(ClientUtils.getIdFromComboBox(modules_CB), -1));

        // servicePanel writes the chosen service ids into the list, and Utils.toString joins them
        // into the single "sids" attribute.
        List<String> serviceList = new ArrayList<>();
        servicePanel.serialise(serviceList);
        request.setAttribute("sids", Utils.toString(serviceList));

        // The result is whatever checkStatus reports for the returned document.
        return ClientUtils.checkStatus(TransferManager.getDocument(request));
    }

    @Override
    protected String getOperationTitle() {
        return "Удаление(Прерывание на период) разрешенных услуг";
    }

    /**
     * Отображает доступные модули
     */
    private void setModule() {
        if (modules_CB == null) {
            return;
        }

        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();

        try {
            // For each module, tries to load "<client package>.ServicePropertiesPanel" by
            // reflection. Only modules where that class exists and isAllowedServiceAvaliable
            // accepts it are listed, by id and title.
            for (BGModule bgModule : getContext().getWebService(AdminService.class).getModules()) {
                int moduleId = bgModule.getId();
                String itemName = bgModule.getTitle();

                String pkg = bgModule.getInstalledModule().getPackageClient();

                try {
                    Class<?> clazz = Class.forName(pkg + ".ServicePropertiesPanel");

                    if (ServicePanel.isAllowedServiceAvaliable(clazz)) {
                        model.addElement(new ComboBoxItem(moduleId, itemName));
                    }
                } catch (ClassNotFoundException e) {
                    // модуль без панели услуг пропускается
                } catch (Exception ex1) {
                    // Any other error for one module is shown, and the loop moves on to the next
                    // module.
                    ClientUtils.showErrorMessageDialog(ex1);
                }
            }
        } catch (Exception ex) {
            // If fetching the module list fails, the model, which may be empty, is still installed
            // below and the service panel is reloaded.
            ClientUtils.showErrorMessageDialog(ex);
        }

        modules_CB.setModel(model);

        // Called explicitly so the service panel matches the new model's selection even before the
        // user touches the combo.
        showConfigPanel();
    }

    private void showConfigPanel() {
        try {
            // Points the service panel at the selected module, or -1 when no id can be parsed,
            // then reloads it with setData(null).
            servicePanel.setMid(Utils.parseInt(ClientUtils.getIdFromComboBox(modules_CB), -1));

            servicePanel.setData(null);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
}
