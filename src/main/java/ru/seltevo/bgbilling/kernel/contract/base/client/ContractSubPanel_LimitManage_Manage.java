/*
 * Lets the user switch a contract's limit mode between unblocked ("0") and blocked ("1"). It also
 * shows a paged table from the "WebLimitManager" data source. The two toggles share one
 * ButtonGroup and one listener, which sends the selected action command as an int to
 * ContractLimitService.setContractLimitMode and then reloads. setData loads the table for the
 * contract's page and sort, then selects the toggle matching the model's "mode" attribute, so the
 * buttons follow the server state after each load. Page-panel changes named "to..." also reload.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.Utils;

/**
 * Управление лимитированием контрактов.
 */
public class ContractSubPanel_LimitManage_Manage extends ContractSubPanel {

	private JLabel recordCount = new JLabel();

	/**
	 * Makes the two toggles mutually exclusive. Because modeEnabled is already selected when it is
	 * added, the group always has a selection, and the listener can read getSelection safely.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();

	private JToggleButton modeEnabled = new JToggleButton("Разблокировано");

	private JToggleButton modeDisabled = new JToggleButton("Заблокировано");

	private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("WebLimitManager");
	private BGUTable table = new BGUTable(tableModel);

	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	public ContractSubPanel_LimitManage_Manage()
	{
		try {
			jbInit();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		pagePanel.setKey(getClass().getName());
	}

	private void jbInit() throws Exception {
		pagePanel.init();
		pagePanel.addPropertyChangeListener(evt -> {
			if(evt.getPropertyName() !=null && evt.getPropertyName().startsWith("to"))
				trySetData();
		});
		this.setLayout(new GridBagLayout());
		this.add(getStatePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		// The table goes in grid row 2 and row 1 holds nothing, so the table sits directly under
		// the state panel.
		this.add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getStatePanel() {

		ActionListener actionListener = evt -> {
			try {
				// The selected button's command is parsed to the mode number, for example "1"
				// gives 1 (blocked). If the service call throws, the error dialog is shown and
				// trySetData is skipped, so no reload happens.
				getContext().getWebService(ContractLimitService.class, 0).setContractLimitMode(getContractId(), Utils.parseInt(buttonGroup.getSelection().getActionCommand()));
				trySetData();
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		};

		// Selected before joining the group, which makes it the group's initial selection until
		// the first load sets the real mode.
		modeEnabled.setActionCommand("0");
		modeEnabled.setSelected(true);
		modeEnabled.addActionListener(actionListener);
		buttonGroup.add(modeEnabled);

		modeDisabled.setActionCommand("1");
		modeDisabled.addActionListener(actionListener);
		buttonGroup.add(modeDisabled);

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(new JLabel(" Режим: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.CENTER, new Insets(0, 0, 0, 5), 0, 0));

		panel.add(modeEnabled, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		panel.add(modeDisabled, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		panel.add(recordCount, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 15), 0, 0));

		panel.add(pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	@Override
	public void setData() throws Exception {
		BGUTableParams tableParams = new BGUTableParams()
				.setContractId(getContractId())
				.setPage(pagePanel.getPage())
				.setSort(table.getSort());

		// After loading, the mode attribute picks the toggle: only the exact string "0" selects
		// Разблокировано, and any other value, including null, selects Заблокировано. setSelected
		// fires no ActionEvent, so this does not call setContractLimitMode again.
		tableModel.loadData(getKernelContext(), tableParams, pagePanel, recordCount);


		(("0".equals(tableModel.getAttribute("mode"))) ? modeEnabled : modeDisabled).setSelected(true);
	}
}
