package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Перенос значений текстового параметра во всех договорах в параметр другого типа: телефон, дату,
 * e-mail или адрес.
 */
@SuppressWarnings("serial")
public class ContractParameterConvertPanel extends UtilPanel {

	public static final String TITLE = "Конвертация параметров";
	public static final String CARD_NAME = "contractParameterConvert";

	private BGUComboBox<ContractParameterGroupAttr> sourceComboBox = new BGUComboBox<>();
	private BGUComboBox<ContractParameterGroupAttr> targetComboBox = new BGUComboBox<>();
	private JRadioButton appendMode = new JRadioButton("добавить к имеющимся значениям", true);
	private JRadioButton replaceMode = new JRadioButton("заменить имеющиеся значения");

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		add(getHelpPanel("Описание:", ""
				+ "Значение текстового параметра каждого договора переносится в параметр другого типа:\n"
				+ "телефон - значение вида +7XXXXXXXXXX;\n"
				+ "дата - значение вида DD.MM.YYYY;\n"
				+ "e-mail - один или несколько адресов через пробел, запятую или точку с запятой;\n"
				+ "адрес - JSON вида {\"postIndex\":\"\", \"country\":\"\", \"city\":\"\", \"street\":\"\", \"house\":\"\", "
				+ "\"flat\":\"\", \"room\":\"\", \"comment\":\"\"}.\n"
				+ "Значения другого вида пропускаются."),
				new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 2, 5), 0, 0));

		add(getParameterPanel(), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));

		add(getImportResultPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 0, 2, 0), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getParameterPanel() {
		List<ContractParameterGroupAttr> sources = new ArrayList<>();
		List<ContractParameterGroupAttr> targets = new ArrayList<>();
		for (ContractParameterGroupAttr attr : getContractParameterList()) {
			int type = attr.getType();
			if (type == EntitySpecAttrType.TEXT.getCode()) {
				sources.add(attr);
			} else if (type == EntitySpecAttrType.PHONE.getCode() || type == EntitySpecAttrType.DATE.getCode()
					|| type == EntitySpecAttrType.EMAIL.getCode() || type == EntitySpecAttrType.ADDRESS.getCode()) {
				targets.add(attr);
			}
		}
		this.sourceComboBox.setData(sources);
		this.sourceComboBox.setSelectedIndex(-1);
		this.targetComboBox.setData(targets);
		this.targetComboBox.setSelectedIndex(-1);
		this.targetComboBox.setRenderer(new ContractParameterDeletePanel.ParameterCellRenderer());

		ButtonGroup group = new ButtonGroup();
		group.add(this.appendMode);
		group.add(this.replaceMode);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Из параметра:"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.sourceComboBox, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(new JLabel("В параметр:"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.targetComboBox, new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.appendMode, new GridBagConstraints(1, 2, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(this.replaceMode, new GridBagConstraints(1, 3, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));
		return panel;
	}

	@Override
	protected void doUtil() {
		ContractParameterGroupAttr source = this.sourceComboBox.getSelectedItem();
		if (source == null) {
			ClientUtils.showErrorMessageDialog("Выберите исходный параметр");
			return;
		}
		ContractParameterGroupAttr target = this.targetComboBox.getSelectedItem();
		if (target == null) {
			ClientUtils.showErrorMessageDialog("Выберите целевой параметр");
			return;
		}

		if (!ClientUtils.confirm("Перенести значения параметра \"" + source.getTitle() + "\" в параметр \""
				+ target.getTitle() + "\" во всех договорах?", "Подтверждение")) {
			return;
		}

		JSONObject config = new JSONObject();
		config.put("sourceParameterId", source.getId());
		config.put("targetParameterId", target.getId());
		config.put("mode", this.replaceMode.isSelected() ? "replace" : "append");

		try {
			this.importResult.setText(getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderParameterConvertUtil",
				"", config.toString()));
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Конвертация выполнена");
	}

	@Override
	protected void doClearForm() {
		this.sourceComboBox.setSelectedIndex(-1);
		this.targetComboBox.setSelectedIndex(-1);
		this.appendMode.setSelected(true);
	}

	@Override
	protected void initActions() {
		new BGActionRefresh((event) -> {
		});
	}
}
