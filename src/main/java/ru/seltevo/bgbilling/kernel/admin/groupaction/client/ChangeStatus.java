/*
 * Builds the form for a group operation that changes the status of many contracts at once. jbInit
 * adds a note that the contract_status table is changed and a StatusControlPanel for status, dates
 * and comment. setData loads the status list through Async.ofWithTry. doItemOperation turns the
 * comma-separated contract ids into an int array, calls changeContractStatus, then publishes an
 * UpdateContractTreeEvent. getContractStatusService fetches the service port on first use and
 * caches it.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextArea;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import ru.seltevo.common.function.Async;

/**
 * Изменение статуса договора
 */
public class ChangeStatus extends ContractGroupOperation.ContractGroupOperationItem {
    private StatusControlPanel statusControl = null;
    private ContractStatusService contractStatusService = null;

    public ChangeStatus() {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit() throws Exception {

        statusControl = new StatusControlPanel(false);

        JTextArea area = getTextArea("Изменяются таблицы contract_status");
        // Fixing both the minimum and the preferred width at 20 stops the note's text from setting
        // the column width. The BOTH fill then stretches the note to whatever width the status
        // panel gives the column.
        area.setMinimumSize(new Dimension(20, area.getMinimumSize().height));
        area.setPreferredSize(new Dimension(20, area.getPreferredSize().height));
        add(area, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        add(statusControl, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

    }

    @Override
    protected void setData() {
        // statusControl stays null until jbInit runs, so setData does nothing before then.
        if (statusControl != null) {
            Async.ofWithTry(() -> statusControl.setStatusList(getContractStatusService().getStatusList(false)));
        }
    }

    @Override
    protected boolean doItemOperation(String cids) {
        // A start date is required; without one, a dialog is shown and the method returns false
        // before any ids are parsed.
        if (statusControl.getDateFrom() == null) {
            ClientUtils.showErrorMessageDialog("Укажите начало периода");
            return false;
        }

        // For example, "12, 15,7" splits into "12", " 15" and "7", and trimming gives 12, 15 and
        // 7. A part that is not a number throws NumberFormatException here, outside the try block,
        // so it reaches the caller.
        String[] mas = cids.split(",");
        int[] cidsMass = new int[mas.length];

        for (int i = 0; i < mas.length; i++) {
            cidsMass[i] = Integer.valueOf(mas[i].trim());
        }

        try {
            getContractStatusService().changeContractStatus(
                    cidsMass, 0, statusControl.getStatusId(), statusControl.getDateFrom(),
                    statusControl.getDateTo(), statusControl.getComment(), true);
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        // Published after the service call so that listeners refresh the contract tree.
        EventBus.publish(new UpdateContractTreeEvent(0, -1));

        return true;
    }

    @Override
    protected String getOperationTitle() {
        return "Изменение статуса";
    }

    /**
     * Fetches the port from the context on first use and returns the cached instance afterwards.
     */
    private ContractStatusService getContractStatusService() {
        if (contractStatusService == null) {
            contractStatusService = getContext().getPort(ContractStatusService.class);
        }
        return contractStatusService;
    }

}
