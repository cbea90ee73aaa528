/*
 * Builds a client panel that imports values for one contract parameter from tab-separated text.
 * The user picks a parameter in the combo box, and its type code chooses the format hint shown in
 * the info area. `doUtil` rejects a missing selection or blank data, packs the parameter id and
 * type into a JSON config, and hands the class name, raw text and config to the loader service.
 * The `data` reference is given to both the data panel and the file panel, and `doUtil` reads
 * whatever it holds at import time.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;

@SuppressWarnings("serial")
public class ImportContractParameter extends UtilPanel {

	public static final String TITLE = "Импорт параметров договоров";
	public static final String CARD_NAME = "importContractParameter";

	private BGUComboBox<ContractParameterGroupAttr> parameterComboBox = new BGUComboBox<>();
	private JTextArea info = new JTextArea(4, 30);
	private AtomicReference<String> data = new AtomicReference<>();

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		// A `gridy` of -1 equals `GridBagConstraints.RELATIVE`, so title, parameter row, columns
		// and buttons stack top to bottom in column 0. Only the column panel gets vertical weight,
		// so it alone absorbs extra height.
		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		add(getParameterPanel(), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));

		add(getColumnPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(15, 5, 2, 5), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getParameterPanel() {
		// type 0 marks the "nothing selected" placeholder item
		ContractParameterGroupAttr selectParameter = new ContractParameterGroupAttr();
		selectParameter.setType(0);
		selectParameter.setTitle("===== выберите параметр =====");

		// `getContractParameterList()` must return a mutable list, because the placeholder is
		// inserted at index 0 and becomes the first, initially shown entry.
		List<ContractParameterGroupAttr> list = getContractParameterList();
		list.add(0, selectParameter);
		this.parameterComboBox.setData(list);
		// The renderer adds the type name in brackets only for positive type codes, so a real
		// parameter reads like "Title [TypeName]" while the placeholder shows its bare title.
		this.parameterComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (component instanceof JLabel label) {
					if (value instanceof ContractParameterGroupAttr attr) {
						label.setText(attr.getTitle() + (attr.getType() > 0 ? " [" + attr.getTypeName() + "]" : ""));
					}
				}
				return component;
			}
		});

		this.parameterComboBox.addItemListener(e -> {
			// Changing the selection fires a DESELECTED event for the old item and a SELECTED
			// event for the new one. Reacting only to SELECTED sets the hint once per change.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				ContractParameterGroupAttr attr = this.parameterComboBox.getSelectedItem();
				// Each supported type code gets its own line-format template with an example line.
				// Code 0 clears the hint.
				switch (attr.getType()) {
					case 0:
						info.setText("");
						break;
					case 1:
						info.setText(""
								+ "НОМЕР_ДОГОВОРА<TAB>ЗНАЧЕНИЕ_ПАРАМЕТРА\n"
								+ "например\n"
								+ "B0885-21  Иванов Иван Иванович");
						break;
					case 3:
						info.setText(""
								+ "НОМЕР_ДОГОВОРА<TAB>TRUE|FALSE)\n"
								+ "например\n"
								+ "B0885-21  true");
						break;
					case 5:
						info.setText(""
								+ "НОМЕР_ДОГОВОРА<TAB>DD.MM.YYYY\n"
								+ "например\n"
								+ "B0885-21  20.08.2022");
						break;
					case 9:
						info.setText(""
								+ "НОМЕР_ДОГОВОРА<TAB>user@domain.ru\n"
								+ "НОМЕР_ДОГОВОРА<TAB>\"Имя Фамилия\" <user@domain.ru>\n"
								+ "НОМЕР_ДОГОВОРА<TAB>Имя <user@domain.ru>, Имя2 user2@domain.ru[, ...]\n");
						break;
					// Any type code without a template, such as 2, gets an "unsupported" message
					// instead of a format.
					default:
						info.setText("ПАРАМЕТР ДАННОГО ТИПА НЕ ПОДДЕРЖИВАЕТСЯ");
				}
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Параметр:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		panel.add(this.parameterComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		return panel;
	}

	private JPanel getColumnPanel() {
		// One row with two cells gives two equal-width columns 10 px apart: source input on the
		// left, import result on the right.
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.add(getSourcePanel());
		panel.add(getImportResultPanel());
		return panel;
	}

	private JPanel getSourcePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getInfoPanel(this.info), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
		// The same `data` reference goes to both the data panel and the file panel, so both feed
		// the text that `doUtil` later sends.
		panel.add(getDataPanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getFilePanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		return panel;
	}

	@Override
	protected void doUtil() {
		ContractParameterGroupAttr attr = this.parameterComboBox.getSelectedItem();
		// A null selection and the type-0 placeholder are both treated as "no parameter chosen",
		// and the import stops before anything is sent.
		if (attr == null || attr.getType() == 0) {
			ClientUtils.showErrorMessageDialog("Выберите параметр");
			return;
		}

		if (Utils.isBlankString(this.data.get())) {
			ClientUtils.showErrorMessageDialog("Введите данные");
			return;
		}

		JSONObject config = new JSONObject();
		config.put("parameterId", attr.getId());
		config.put("parameterType", attr.getType());

		// The server-side utility is named by its fully qualified class name. Its returned text
		// replaces the result area. On an exception the error dialog is shown and the method
		// returns, so the success message appears only after a call that did not throw.
		try {
			this.importResult.setText(getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractParameterUtil",
				this.data.get(), config.toString()));
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Данные загружены");
	}

	@Override
	protected void initActions() {
		// Registers a refresh action whose handler does nothing.
		new BGActionRefresh((event) -> {
		});
	}
}
