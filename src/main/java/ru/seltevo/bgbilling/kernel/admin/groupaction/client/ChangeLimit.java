/*
 * Builds the form for a group operation that sets a contract limit amount and a number of days on
 * many contracts. jbInit places a two-row form of amount and day-count fields, with a hint that 0
 * days means no return, plus a glue that takes the spare width. doItemOperation requires both
 * fields to be non-empty, then passes them with the contract ids to ContractLimitService in one
 * call. The service port is fetched once in the constructor and reused.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.common.Utils;

public class ChangeLimit extends ContractGroupOperation.ContractGroupOperationItem {
    private FloatTextField limitField = new FloatTextField(10);
    private IntTextField periodField = new IntTextField(10);
    /**
     * Obtained in the constructor, so getContext must already work while the object is being
     * constructed.
     */
    private ContractLimitService contractLimitService;

    public ChangeLimit() {
        super(new GridBagLayout());
        contractLimitService = getContext().getPort(ContractLimitService.class);
    }

    @Override
    protected void jbInit() throws Exception {

        limitField.setHorizontalAlignment(SwingConstants.CENTER);
        periodField.setHorizontalAlignment(SwingConstants.CENTER);

        add(getFormPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        // The glue has weightx 1.0 and the form panel has 0, so all extra width goes to the glue
        // and the form keeps its preferred size on the left.
        add(Box.createGlue(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
    }

    private JPanel getFormPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Сумма лимита:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        panel.add(limitField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));


        panel.add(new JLabel("Кол-во дней:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        panel.add(periodField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        panel.add(new JLabel("0 - без возврата"), new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        return panel;
    }

    @Override
    protected boolean doItemOperation(String cids) {
        // An empty field shows a dialog and returns false without calling the service.
        if (limitField.getText().isEmpty()) {
            ClientUtils.showErrorMessageDialog("Укажите сумму лимита");
            return false;
        }
        if (periodField.getText().isEmpty()) {
            ClientUtils.showErrorMessageDialog("Укажите количество дней");
            return false;
        }

        try {
            // The limit text is parsed with BigDecimal.ZERO as the fallback, so an amount that
            // does not parse is sent as 0. The day count goes through Utils.parseInt with no
            // fallback given.
            contractLimitService.updateContractLimitPeriodGroupOperation(cids, Utils.parseBigDecimal(limitField.getText(), BigDecimal.ZERO), Utils.parseInt(periodField.getText()));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        return true;
    }

    @Override
    protected String getOperationTitle() {
        return "Изменение лимита договора";
    }
}
