package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Замена по регулярному выражению в значениях текстового параметра во всех договорах.
 */
@SuppressWarnings("serial")
public class ContractParameterUpdatePanel extends UtilPanel {

	public static final String TITLE = "Изменение значений текстового параметра";
	public static final String CARD_NAME = "contractParameterUpdate";

	private BGUComboBox<ContractParameterGroupAttr> parameterComboBox = new BGUComboBox<>();
	private BGTextField textFrom = new BGTextField(40);
	private BGTextField textTo = new BGTextField(40);

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		add(getHelpPanel("Описание:", ""
				+ "Во всех договорах в значении выбранного текстового параметра каждое совпадение с регулярным "
				+ "выражением \"Что заменить\" заменяется на текст \"Чем заменить\"; в нём допустимы ссылки на "
				+ "группы выражения $1, $2, ... Например, выражение \"^(\\d{3})(\\d{7})$\" и замена \"+7$1$2\"."),
				new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 2, 5), 0, 0));

		add(getParameterPanel(), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		add(getTextPanel("Что заменить (регулярное выражение):", this.textFrom), new GridBagConstraints(0, -1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 5), 0, 0));
		add(getTextPanel("Чем заменить:", this.textTo), new GridBagConstraints(0, -1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 5), 0, 0));

		add(Box.createGlue(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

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
		panel.add(new JLabel("Текстовый параметр:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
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

		// Пустое выражение совпадает между всеми символами, поэтому не допускается.
		String from = this.textFrom.getText();
		if (Utils.isEmptyString(from)) {
			ClientUtils.showErrorMessageDialog("Укажите, что заменить");
			return;
		}
		try {
			Pattern.compile(from);
		} catch (PatternSyntaxException e) {
			ClientUtils.showErrorMessageDialog("Ошибка в регулярном выражении: " + e.getDescription());
			return;
		}

		if (!ClientUtils.confirm("Изменить значения параметра \"" + attr.getTitle() + "\" во всех договорах?", "Подтверждение")) {
			return;
		}

		JSONObject config = new JSONObject();
		config.put("parameterId", attr.getId());
		config.put("textFrom", from);
		config.put("textTo", Utils.maskNull(this.textTo.getText()));

		try {
			getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderTextParameterUpdateUtil",
				"", config.toString());
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Значения параметра изменены");
	}

	@Override
	protected void doClearForm() {
		this.parameterComboBox.setSelectedIndex(-1);
		this.textFrom.setText("");
		this.textTo.setText("");
	}

	@Override
	protected void initActions() {
		new BGActionRefresh((event) -> {
		});
	}
}
