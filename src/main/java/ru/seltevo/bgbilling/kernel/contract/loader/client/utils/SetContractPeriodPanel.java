package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;

/**
 * Установка периода действия договоров из текста: номер договора, дата начала и, необязательно,
 * дата окончания.
 */
@SuppressWarnings("serial")
public class SetContractPeriodPanel extends UtilPanel {

	public static final String TITLE = "Установка периода договоров";
	public static final String CARD_NAME = "setContractPeriod";

	private JTextArea info = new JTextArea(4, 30);
	private AtomicReference<String> data = new AtomicReference<>();

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		add(getColumnPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(15, 5, 2, 5), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getColumnPanel() {
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.add(getSourcePanel());
		panel.add(getImportResultPanel());
		return panel;
	}

	private JPanel getSourcePanel() {
		info.setText(""
				+ "НОМЕР_ДОГОВОРА<TAB>ДАТА_НАЧАЛА[<TAB>ДАТА_ОКОНЧАНИЯ], даты в формате DD.MM.YYYY\n"
				+ "например\n"
				+ "B0885-21  01.01.2022  31.12.2022\n"
				+ "Без даты окончания она у договора не меняется.");

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getInfoPanel(this.info), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
		panel.add(getDataPanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getFilePanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		return panel;
	}

	@Override
	protected void doUtil() {
		if (Utils.isBlankString(this.data.get())) {
			ClientUtils.showErrorMessageDialog("Введите данные");
			return;
		}

		try {
			this.importResult.setText(getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderSetContractPeriodUtil",
				this.data.get(), "{}"));
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Данные загружены");
	}

	@Override
	protected void initActions() {
		new BGActionRefresh((event) -> {
		});
	}
}
