/*
 * Shows a paged, sortable table of limit-log records for the current contract over a chosen
 * period. The constructor builds the layout in jbInit and turns any failure into an error dialog.
 * Only then does it give the page panel its key. setData gathers four values into BGUTableParams
 * and hands them to the table model: the contract id, the navigator's period, the current page and
 * the table's sort. Reloads come from the "Вывести" button and from page-panel property changes
 * whose name starts with "to", and both call trySetData.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGControlPanelPeriodNavigation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

public class ContractSubPanel_LimitManage_Log extends BGPanel {

	private JLabel recordCountLabel = new JLabel();

	/**
	 * Table model bound to the "WebLimitLog" data source. The table shares this model, so whatever
	 * sort the user sets on the table is what setData sends.
	 */
	private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("WebLimitLog");
	private BGUTable table = new BGUTable(tableModel);

	/**
	 * Stays null until getFilterPanel runs inside jbInit. setData reads the period from it, so it
	 * relies on that assignment having happened.
	 */
	private BGControlPanelPeriodNavigation panelPeriod = null;

    private BGControlPanelPages pagePanel = new BGControlPanelPages();

	public ContractSubPanel_LimitManage_Log()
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
            // Only property names starting with "to" trigger a reload, and any other page-panel
            // event is ignored. A null name is checked first so startsWith is never called on
            // null.
            if(evt.getPropertyName() !=null && evt.getPropertyName().startsWith("to"))
                trySetData();
        });
        this.setLayout(new GridBagLayout());
		// The filter row has vertical weight 0 and fills only horizontally. The table below it has
		// weight 1.0 both ways and takes all the extra space.
		this.add(getFilterPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		this.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getFilterPanel()
	{
		// Default period start is the first day of the current month. For example, on the 17th the
		// start becomes the 1st of that month, with the current time of day kept.
		Calendar now = new GregorianCalendar();
		now.set(Calendar.DAY_OF_MONTH, 1);

		panelPeriod = new BGControlPanelPeriodNavigation();
		panelPeriod.setDateFrom(now.getTime());


        JButton go = new JButton("Вывести");
		go.setPreferredSize(new Dimension(100, 25));
        go.addActionListener(e -> trySetData());

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Период"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(panelPeriod, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(go, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		// The count label is the only item in the row with horizontal weight. It absorbs the spare
		// width, so it sits at the east edge and the page panel is pushed to the far right.
		panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 15), 0, 0));

		panel.add(pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		return panel;
	}

	@Override
	public void setData() throws Exception {
		BGUTableParams tableParams = new BGUTableParams()
				.setContractId(getContractId())
				.setPeriod(panelPeriod.getPeriod())
				.setPage(pagePanel.getPage())
				.setSort(table.getSort());

		// Page and sort are read from the live controls on every call, so a page change or a new
		// table sort is picked up by the next load.
		tableModel.loadData(getKernelContext(), tableParams, pagePanel, recordCountLabel);
	}
}
