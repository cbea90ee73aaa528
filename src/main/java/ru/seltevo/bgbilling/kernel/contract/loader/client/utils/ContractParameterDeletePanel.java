package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Удаление значений выбранного параметра во всех договорах; сам параметр остаётся.
 */
@SuppressWarnings("serial")
public class ContractParameterDeletePanel extends UtilPanel {

	public static final String TITLE = "Удаление значений параметра";
	public static final String CARD_NAME = "contractParameterDelete";

	private BGUComboBox<ContractParameterGroupAttr> parameterComboBox = new BGUComboBox<>();

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		add(getHelpPanel("Описание:", ""
				+ "Значения выбранного параметра удаляются во всех договорах (для телефонов и мультисписков - "
				+ "вместе с их элементами). Сам параметр и его настройки не удаляются. Операцию нельзя отменить."),
				new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 2, 5), 0, 0));

		add(getParameterPanel(), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));

		add(Box.createGlue(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getParameterPanel() {
		List<ContractParameterGroupAttr> list = new ArrayList<>();
		for (ContractParameterGroupAttr attr : getContractParameterList()) {
			// Разделитель значений не имеет.
			if (attr.getType() > 0 && attr.getType() != EntitySpecAttrType.SEPARATOR.getCode()) {
				list.add(attr);
			}
		}
		this.parameterComboBox.setData(list);
		this.parameterComboBox.setSelectedIndex(-1);
		this.parameterComboBox.setRenderer(new ParameterCellRenderer());

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Параметр:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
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

		if (!ClientUtils.confirm("Удалить значения параметра \"" + attr.getTitle() + "\" во всех договорах?", "Подтверждение")) {
			return;
		}

		JSONObject config = new JSONObject();
		config.put("parameterId", attr.getId());

		try {
			getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderTextParameterDeleteUtil",
				"", config.toString());
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Значения параметра удалены");
	}

	@Override
	protected void doClearForm() {
		this.parameterComboBox.setSelectedIndex(-1);
	}

	@Override
	protected void initActions() {
		new BGActionRefresh((event) -> {
		});
	}

	/**
	 * Название параметра с типом в квадратных скобках.
	 */
	static class ParameterCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (component instanceof JLabel label && value instanceof ContractParameterGroupAttr attr) {
				label.setText(attr.getTitle() + " [" + EntitySpecAttrType.optEntitySpecAttrType(attr.getType())
						.map(EntitySpecAttrType::getTypeTitle).orElse("?") + "]");
			}
			return component;
		}
	}
}
