package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Заполнение текстового параметра во всех договорах по шаблону из значений других параметров,
 * например "${3} ${5}".
 */
@SuppressWarnings("serial")
public class ContractParameterMergePanel extends UtilPanel {

	public static final String TITLE = "Объединение параметров";
	public static final String CARD_NAME = "contractParameterMerge";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\d+)\\}");

	private BGUComboBox<ContractParameterGroupAttr> parameterComboBox = new BGUComboBox<>();
	private BGTextField pattern = new BGTextField(40);

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		add(getHelpPanel("Описание:", ""
				+ "Во всех договорах значение выбранного текстового параметра заменяется текстом по шаблону, в котором "
				+ "${КОД} подставляется значением параметра договора с этим кодом (коды - в таблице ниже). Например, "
				+ "\"${3} ${4} ${5}\" даст \"Иванов Иван Иванович\". Прежние значения параметра удаляются."),
				new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 2, 5), 0, 0));

		add(getParameterPanel(), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		add(getTextPanel("Шаблон:", this.pattern), new GridBagConstraints(0, -1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 5), 0, 0));

		// Таблица всех параметров договора с кодами для составления шаблона.
		add(getPanelContractParameters(new int[0]), new GridBagConstraints(0, -1, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 2, 0), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getParameterPanel() {
		List<ContractParameterGroupAttr> list = new ArrayList<>();
		for (ContractParameterGroupAttr attr : getContractParameterList()) {
			if (attr.getType() == EntitySpecAttrType.TEXT.getCode()) {
				list.add(attr);
			}
		}
		this.parameterComboBox.setData(list);
		this.parameterComboBox.setSelectedIndex(-1);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Заполняемый текстовый параметр:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.parameterComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		return panel;
	}

	@Override
	protected void doUtil() {
		ContractParameterGroupAttr attr = this.parameterComboBox.getSelectedItem();
		if (attr == null) {
			ClientUtils.showErrorMessageDialog("Выберите параметр");
			return;
		}

		// Шаблон без подстановок только очистил бы параметр.
		String text = this.pattern.getText();
		if (text == null || !PLACEHOLDER.matcher(text).find()) {
			ClientUtils.showErrorMessageDialog("Укажите шаблон с кодами параметров, например ${3} ${5}");
			return;
		}

		if (!ClientUtils.confirm("Заменить значения параметра \"" + attr.getTitle() + "\" во всех договорах?", "Подтверждение")) {
			return;
		}

		JSONObject config = new JSONObject();
		config.put("parameterId", attr.getId());
		config.put("pattern", text);

		try {
			getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderTextParameterMergeUtil",
				"", config.toString());
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Значения параметра заполнены");
	}

	@Override
	protected void doClearForm() {
		this.parameterComboBox.setSelectedIndex(-1);
		this.pattern.setText("");
	}

	@Override
	protected void initActions() {
		new BGActionRefresh((event) -> {
		});
	}
}
