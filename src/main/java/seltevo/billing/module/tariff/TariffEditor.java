/*
 * Lets the user pick and save the tariff plan of one contract, with its period, position and
 * comment. setData asks the server for the current assignment plus the plans that may be chosen,
 * using the filter flags and, where shown, the module box, then fills the fields and rebuilds the
 * plan list. The Ok button checks the input and sends an update request, to which the subclass
 * hook adds its own attributes. On success the editor hides, asks a BGPanel parent to reload and
 * publishes a contract-tree update event; reset reloads and cancel only hides.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.GregorianCalendar;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGControlPanelTextArea;

public abstract class TariffEditor extends BGPanel {
    private BGControlPanelTextArea comment = new BGControlPanelTextArea();
    private BGButtonPanelRestoreOkCancelHelp confirmPanel = new BGButtonPanelRestoreOkCancelHelp();
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();

    /**
     * Rebuilt from the server's tariffPlans node on every setData; the ok handler casts each
     * item's object to a String id and takes "0" to mean no plan chosen.
     */
    private BGComboBox<ComboBoxItem> tariffPlansBox = new BGComboBox<>();

    /**
     * Holds a first item with id -1 for any module, then the modules reported by AdminService; its
     * selection is sent as mid only when needModuleBox returns true.
     */
    private BGComboBox<ComboBoxItem> modulesBox = new BGComboBox<>();

    /**
     * All three filter flags reload the data when toggled and go to the server as 1 or 0; only the
     * tariff group flag is kept in the user config between sessions.
     */
    private JCheckBox showUsedOnlyFlag = new JCheckBox("Только используемые");
    private JCheckBox useFilterFlag = new JCheckBox("Фильтр по договору");
    private JCheckBox tariffGroupFilter = new JCheckBox("Фильтр по группе тарифа");
    private IntTextField posTf = new IntTextField();

    /**
     * Layout errors are shown in a dialog and construction carries on with whatever was built; the
     * constructor loads no data, which happens only once setData is called.
     */
    public TariffEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        comment.getJTextArea().setRows(3);
    }

    /**
     * Called once during construction to decide whether the module chooser is laid out, and on
     * each setData to pick mid from the box or from getModuleId(), so it should give the same
     * answer both times and cannot rely on subclass fields that are not yet set.
     */
    protected abstract boolean needModuleBox();
    /**
     * Called last while the update request is built, so a subclass can add attributes or replace
     * any set before it.
     */
    protected abstract void addParamsToRequest(Request request);

    private void jbInit() throws Exception {
        posTf.setMinimumSize(new Dimension(50, 24));
        posTf.setPreferredSize(new Dimension(50, 24));

        comment.setMinimumSize(new Dimension(100, 60));
        comment.setPreferredSize(new Dimension(100, 60));
        // The stored value is text; a missing key gives "false", so the group filter starts off
        // until the user turns it on.
        tariffGroupFilter.setSelected(Boolean.valueOf(ClientSetup.getInstance().get("contract.tariff.editor.groupFilter", "false")));

        JPanel tpChoosePanel = new JPanel(new GridBagLayout());
        tpChoosePanel.setBorder(new BGTitleBorder(" Тарифный план "));

        showUsedOnlyFlag.setSelected(true);
        showUsedOnlyFlag.addActionListener(e -> setData());

        useFilterFlag.setSelected(true);
        useFilterFlag.addActionListener(e -> setData());

        tariffGroupFilter.addActionListener(e -> {
            // The config is written and saved only when the new state differs from the stored one,
            // so a toggle that matches the saved value does not rewrite the user config.
            boolean isFilterSelected = Boolean.valueOf(ClientSetup.getInstance().get("contract.tariff.editor.groupFilter", "false"));
            if(tariffGroupFilter.isSelected() != isFilterSelected) {
                ClientSetup.getInstance().getUserConfig().set("contract.tariff.editor.groupFilter", String.valueOf(tariffGroupFilter.isSelected()));
                ClientSetup.getInstance().saveUserConfig();
            }
            setData();
        });

        tpChoosePanel.add(showUsedOnlyFlag, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        tpChoosePanel.add(useFilterFlag, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        tpChoosePanel.add(tariffGroupFilter, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // The combo is filled before its action listener is attached, so adding items here cannot
        // start setData through that listener.
        getItemsForModulesBox();
        JPanel modulesPanel = new JPanel(new GridBagLayout());
        modulesPanel.setBorder(new BGTitleBorder(" Модуль "));
        modulesBox.addActionListener(e -> setData());
        modulesPanel.add(modulesBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        // Without the module chooser grid row 1 stays empty and the name panel keeps row 2, which
        // leaves the rows below unchanged.
        if (needModuleBox()) {
            tpChoosePanel.add(modulesPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        }

        JPanel tpNamePanel = new JPanel(new GridBagLayout());
        tpNamePanel.setBorder(new BGTitleBorder(" Наименование "));
        tpNamePanel.add(tariffPlansBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        tpChoosePanel.add(tpNamePanel, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        JPanel posPanel = new JPanel(new GridBagLayout());
        posPanel.setBorder(new BGTitleBorder(" Позиция "));
        posPanel.add(posTf, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        comment.setTitle(" Комментарий ");

        confirmPanel.addActionListener(e -> confirmPanel_actionPerformed(e));

        // Grid: the plan chooser takes column 0 over rows 0 and 1, position and period sit in row
        // 0 of columns 1 and 2, the comment spans both below them, and the buttons span all three
        // columns in row 2.
        this.setLayout(new GridBagLayout());
        this.setBorder(new BGTitleBorder("Редактор"));
        this.add(tpChoosePanel, new GridBagConstraints(
                0, 0, 1, 2, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        this.add(posPanel, new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
        this.add(periodPanel, new GridBagConstraints(
                2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        this.add(comment, new GridBagConstraints(
                1, 1, 2, 1, 0.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
        this.add(confirmPanel, new GridBagConstraints(
                0, 2, 3, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    }

    @Override
    public void setData() {
        // Fields are cleared first so that any value the reply leaves out keeps a default; if the
        // status check fails, the fields stay cleared but the plan list keeps its old model.
        clearFields();

        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractTariffPlan");
        request.setContractId(getContractId());
        request.setAttribute("id", id);
        request.setAttribute("showUsed", showUsedOnlyFlag.getModel().isSelected() ? 1 : 0);
        if (needModuleBox()) {
            // Sends -1 when "any module" is selected, otherwise the chosen module's id.
            request.setAttribute("mid", modulesBox.getSelectedItem().getObject());
        } else {
            request.setAttribute("mid", getModuleId());
        }

        request.setAttribute("useFilter", useFilterFlag.getModel().isSelected() ? 1 : 0);
        request.setAttribute("tariffGroupFilter", tariffGroupFilter.getModel().isSelected() ? 1 : 0);

        Document doc = TransferManager.getDocument(request);
        if (!ClientUtils.checkStatus(doc)) {
            return;
        }

        Element tariffPlan = XMLUtils.getElement(doc, "tariffPlan");
        // A reply with no tpid gives "0", which leaves the placeholder choice in the rebuilt list
        // and is later refused by Ok.
        String tpid = XMLUtils.getAttribute(tariffPlan, "tpid", "0");
        String date = XMLUtils.getAttribute(tariffPlan, "date1", null);
        // With no date1 the start is set to today; with no date2 the end keeps the null set by
        // clearFields, so the period stays open-ended.
        if (date != null) {
            periodPanel.setDateString1(date);
        } else {
            periodPanel.setDateCalendar1(new GregorianCalendar());
        }
        date = XMLUtils.getAttribute(tariffPlan, "date2", null);
        if (date != null) {
            periodPanel.setDateString2(date);
        }
        comment.setText(XMLUtils.getAttribute(tariffPlan, "comment", ""));
        // Unlike the other attributes this one is read straight from the element with no default.
        posTf.setText(tariffPlan.getAttribute("pos"));

        Node tariffPlans = XMLUtils.getNode(doc, "tariffPlans");
        // buildComboBox marks the item whose id equals tpid; that selection is captured from the
        // new model and set again on the box after the model is installed.
        DefaultComboBoxModel<ComboBoxItem> model = ClientUtils.buildComboBox(tariffPlans, tpid);
        ComboBoxItem itemSelected = (ComboBoxItem) model.getSelectedItem();
        tariffPlansBox.setModel(model);
        tariffPlansBox.setSelectedItem(itemSelected);
    }

    void confirmPanel_actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Reset discards any edits by loading the stored assignment again.
        if ("reset".equals(actionCommand)) {
            setData();
        } else if ("ok".equals(actionCommand)) {
            ComboBoxItem item = tariffPlansBox.getSelectedItem();
            // Both a missing selection and the "0" placeholder count as no plan; the start date is
            // also required, while the end date may be empty.
            if (item == null || ((String) item.getObject()).equals("0")) {
                ClientUtils.showErrorMessageDialog("Выберите тариф");
                return;
            }
            if (Utils.isEmptyString(periodPanel.getDateString1())) {
                ClientUtils.showErrorMessageDialog("Укажите начало периода!");
                return;
            }

            // The request carries the same id and contract id that setData used, so the server
            // updates the assignment that was loaded.
            Request request = new Request();
            request.setModule("contract");
            request.setAction("UpdateContractTariffPlan");
            request.setAttribute("id", id);
            request.setContractId(getContractId());
            request.setAttribute("tpid", item.getObject());
            request.setAttribute("date1", periodPanel.getDateString1());
            request.setAttribute("date2", periodPanel.getDateString2());
            request.setAttribute("comment", comment.getText().trim());
            request.setAttribute("pos", posTf.getText());
            addParamsToRequest(request);

            // Only a successful status hides the editor, reloads a BGPanel parent and publishes
            // the update event with the module and contract ids; on failure the editor stays open
            // with the user's input.
            if (ClientUtils.checkStatus(TransferManager.getDocument(request))) {
                setVisible(false);
                if (getParent() instanceof BGPanel) {
                    ((BGPanel) getParent()).trySetData();
                }

                EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
            }
        } else if ("cancel".equals(actionCommand)) {
            // Cancel hides the editor without sending anything or reloading.
            setVisible(false);
        }
    }

    /**
     * If the module list cannot be fetched, the error is shown and only the "any module" item
     * remains, so mid is then always -1.
     */
    private void getItemsForModulesBox() {
        modulesBox.addItem(new ComboBoxItem(-1, "Любой модуль"));
        try {
            getContext().getWebService(AdminService.class).getModules().forEach(bgModule ->
                    modulesBox.addItem(new ComboBoxItem(bgModule.getId(), bgModule.getTitle()))
            );
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Resets the period to start today with no end; the plan list is left as it was, since setData
     * rebuilds it from the reply.
     */
    private void clearFields() {
        comment.setText("");
        posTf.setText("");
        periodPanel.setLocalDateFrom(LocalDate.now());
        periodPanel.setLocalDateTo(null);
    }

}
