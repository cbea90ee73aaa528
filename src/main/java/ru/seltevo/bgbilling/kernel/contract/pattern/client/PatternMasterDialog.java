/*
 * Runs a modal wizard that creates a new contract from a pattern. The wizard walks through the
 * steps named in the pattern info, then creates the contract through a web service. masterStep
 * holds the current step, and showNextPanel advances it by finding the current step's name in the
 * pattern's step list and building and showing the card for the following step. The next action
 * checks the current step locally, then with the server, and copies the collected values into
 * contractCreateData before advancing. At CREATE it calls contractCreate, keeps the new id and
 * hides the dialog. Two table models back the cards, and parameter values are edited either inline
 * or in type-specific editor dialogs that write back into the row.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableCellEditor;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamAddressEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamBooleanEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamDateEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEmailEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamMultiListEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamPhoneEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

public class PatternMasterDialog extends BGDialog {

	/**
	 * Step names must match the strings returned by contractPatternInfo.getMasterStep(), because
	 * showNextPanel converts between them with name() and valueOf().
	 */
	enum MasterStep {
		START,
		PARAM,
		TARIFF,
		CREATE
		;
	}

	/**
	 * Holds the current wizard step. showNextPanel reads and replaces it, and the next action
	 * switches on it; it begins at START so the constructor's first showNextPanel call looks up
	 * "START" in the step list.
	 */
	private MasterStep masterStep = MasterStep.START;
	private String result = null;
	/**
	 * Stays 0 (the int default) unless contractCreate succeeds, so after cancel or a failed
	 * creation the caller reads 0.
	 */
	private int resultContractId;

	private ContractPatternInfo contractPatternInfo;
	private ContractCreateData contractCreateData;
	/**
	 * Each step panel is added to this card panel under a fixed name ("contractParameter" or
	 * "contractTariff") and shown through the shared CardLayout.
	 */
	private CardLayout cardLayout = new CardLayout();
	private JPanel panel = new JPanel(cardLayout);

	/**
	 * The two table models are fields so the next action can read the edited rows after the step
	 * panels have been built.
	 */
	private ContractTariffTableModel tariffTableModel = new ContractTariffTableModel();
	private ContractParameterTableModel parameterTableModel = new ContractParameterTableModel();

	/**
	 * contractPatternInfo supplies the step list and the pattern id for tariffs;
	 * contractCreateData collects parameters and tariffs and is sent to every ContractService
	 * call.
	 */
	public PatternMasterDialog(ContractPatternInfo contractPatternInfo, ContractCreateData contractCreateData) {
		this.contractPatternInfo = contractPatternInfo;
		this.contractCreateData = contractCreateData;

		setTitle("Мастер создания нового договора");
		setModal(true);
		setResizable(true);

		setLayout(new BorderLayout());

		add(panel, BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.SOUTH);
		// Called before pack() so the dialog is sized to fit the first step's card.
		showNextPanel();

		pack();
		moveWindowToCenterScreen();
	}

	private JPanel getContractParameterPanel() {
		// Takes the look-and-feel table font and enlarges it by 2; the row height is the font
		// height plus 6 pixels so the taller text fits.
		FontUIResource tableFont = (FontUIResource) UIManager.get("Table.font");
		tableFont = new FontUIResource(new Font(tableFont.getName(), tableFont.getStyle(), tableFont.getSize() + 2));
		Font textFont = tableFont;

		int tableRowHeight = getFontMetrics(tableFont).getHeight()+6;

		// Only TEXT rows get an inline editor, a JTextField in the table font with zero margins.
		// Other types return null, so JTable does not start editing them, and their values are
		// changed by the dialogs opened from tableMouseListener.
		BGUTable table = new BGUTable(parameterTableModel) {
			public TableCellEditor getCellEditor(int row, int column) {
				ContractParameterData parameter = parameterTableModel.getRows().get(row);
				switch (parameter.getType()) {
					case TEXT: {
						JTextField text = new JTextField();
						text.setFont(textFont);
						text.setMargin(new Insets(0,0,0,0));
						return new DefaultCellEditor(text);
					}
					default:
						return null;
				}
			};
		};
		// Makes JTable stop and commit an active edit when the table loses focus, so text typed
		// into a TEXT cell reaches setValueAt before the next button's check reads the rows.
		table.putClientProperty( "terminateEditOnFocusLost", true );
		table.setFont(tableFont);
		table.setRowHeight(tableRowHeight);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		BGSwingUtilites.handleLDMouseClicked(table, e -> tableMouseListener(table, e));

		try {
			// Loads the pattern's parameter list by contractCreateData's pattern id. On failure an
			// error dialog is shown and the panel is still returned with whatever rows the model
			// already held.
			List<ContractParameterData> list = getContext().getWebService(ContractPatternService.class, 0).contractPatternContractParameterList(contractCreateData.getPatternId());
			parameterTableModel.setData(list);
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

		panel.add(new BGTitleLabel("Параметры договора:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(table, 1000, 500), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Builds a ContractParamEditorData from the selected row (id, title, current value, client
	 * context) and dispatches on the parameter type. TEXT starts inline editing, and every other
	 * listed type opens its editor dialog and, after open() returns, copies data's value back into
	 * the row; unlisted types are ignored.
	 */
	private void tableMouseListener(BGUTable table, MouseEvent event) {
		ContractParameterData rowData = parameterTableModel.getSelectedRow();

		ContractParamEditorData data = new ContractParamEditorData();
		data.setEntityType(EntityType.NEW_CONTRACT_PARAMETER);
		data.setParameterId(rowData.getId());
		data.setParameterTitle(rowData.getTitle());
		data.setClientContext(getContext());
		data.setValue(rowData.getValue());

		switch (rowData.getType()) {
			case TEXT: {
				// Column 3 is the "Значение" value column, the only one
				// ContractParameterTableModel.isCellEditable allows.
				final int column = 3;
				final int row = parameterTableModel.getSelectedRowIndex();

				table.editCellAt(row, column);
				break;
			}
			case PHONE: {
				try {
					// The phone editor needs the server's phone formats first; if fetching them
					// throws, no editor opens and the row keeps its value.
					String phoneFormat = getContext().getWebService(ContractParameterService.class, 0).paramPhoneFormats();
					new ContractParamPhoneEditorDialog("Редактор параметра типа \"Телефон\"", data, phoneFormat).open();

					rowData.setValue(data.getValue());
				} catch (Exception e) {
					ClientUtils.showErrorMessageDialog(e);
				}
				break;
			}
			case EMAIL: {
				new ContractParamEmailEditorDialog("Редактор параметра типа \"E-mail\"", data).open();
				rowData.setValue(data.getValue());
				break;
			}
			case ADDRESS: {
				new ContractParamAddressEditorDialog("Редактор параметра типа \"Адрес\"", data).open();
				rowData.setValue(data.getValue());
				break;
			}
			case LIST: {
				new ContractParamListEditorDialog("Редактор параметра типа \"Список\"", data).open();
				rowData.setValue(data.getValue());
				break;
			}
			case MULTILIST: {
				new ContractParamMultiListEditorDialog("Редактор параметра типа \"Мультисписок\"", data).open();
				rowData.setValue(data.getValue());
				break;
			}
			case DATE: {
				new ContractParamDateEditorDialog("Редактор параметра типа \"Дата\"", data).open();
				rowData.setValue(data.getValue());
				break;
			}
			case BOOLEAN: {
				new ContractParamBooleanEditorDialog("Редактор параметра типа \"Флаг\"", data).open();
				rowData.setValue(data.getValue());
				break;
			}
			default:
				break;
		}
	}


	private JPanel getButtonPanel() {
		BGUAction nextAction = new BGUAction("next", "Далее") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps stepping until a panel is shown or the contract is created. After a PARAM
				// or TARIFF step passes validation, showNextPanel either shows the next card
				// (return) or moves to CREATE (break, loop again). If masterStep stays START (the
				// step list is empty), it moves straight to CREATE.
				while (true) {
					// The PARAM and TARIFF branches follow one pattern: a local check, copying the
					// table rows into contractCreateData, then a server validation call. Any
					// failure shows an error and returns, so masterStep is unchanged and the same
					// card stays visible for another try.
					switch (masterStep) {
						case PARAM: {
							// A required parameter counts as missing only when its value is null;
							// TEXT cells cleared to a blank string become null in setValueAt, so
							// they fail here too.
							if (parameterTableModel.getRows().stream().anyMatch(param -> param.isRequired() && param.getValue() == null)) {
								ClientUtils.showErrorMessageDialog("Не заполнены все обязательные поля");
								return;
							}

							// Sends the values of all rows in table order, including null values
							// of optional parameters left empty.
							contractCreateData.setContractParameters(parameterTableModel.getRows().stream().map(param -> param.getValue()).toList());
							try {
								getContext().getWebService(ContractService.class, 0).contractCreateValidateParameters(contractCreateData);
							} catch (Exception e1) {
								ClientUtils.showErrorMessageDialog(e1);
								return;
							}

							if (showNextPanel()) {
								return;
							}
							break;
						}
						case TARIFF: {
							if (!tariffTableModel.getRows().stream().anyMatch(tariff -> tariff.isSelected())) {
								ClientUtils.showErrorMessageDialog("Не выбран ни один тариф");
								return;
							}

							// Only checked rows are converted, each into a ContractTariff carrying
							// the tariff plan id, the row's period and its position.
							contractCreateData.setContractTariffs(tariffTableModel.getRows().stream().filter(tariff -> tariff.isSelected()).map(tariff -> ContractTariff.builder().setTariffPlanId(tariff.getId()).setPeriod(tariff.getPeriod()).setPosition(tariff.getPos()).build()).toList());
							try {
								getContext().getWebService(ContractService.class, 0).contractCreateValidateTariffs(contractCreateData);
							} catch (Exception e1) {
								ClientUtils.showErrorMessageDialog(e1);
								return;
							}

							if (showNextPanel()) {
								return;
							}
							break;
						}
						case CREATE: {
							try {
								// On failure the error is shown and masterStep stays CREATE, so
								// the next click retries creation with the same data.
								resultContractId = getContext().getWebService(ContractService.class, 0).contractCreate(contractCreateData);
								PatternMasterDialog.this.setVisible(false);
							} catch (Exception e1) {
								ClientUtils.showErrorMessageDialog(e1);
							}
							return;
						}
						case START: {
							masterStep = MasterStep.CREATE;
							break;
						}
						default:
							break;
					}
				}
			}
		};

		BGUAction cancelAction = new BGUAction("cancel", "Отмена") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog without creating anything; resultContractId keeps its value.
				PatternMasterDialog.this.setVisible(false);

			}
		};

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

		// The next button's weightx of 1.0 takes the spare width and, anchored EAST, pushes both
		// buttons to the right edge.
		panel.add(new JButton(nextAction), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 20, 0, 0), 0, 0));
		panel.add(new JButton(cancelAction), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 20, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Looks up the current step's name in the pattern's list and takes the following entry, or
	 * CREATE when it is the last. If the name is not in the list, the step stays the same. It
	 * returns true only when it has built and shown a PARAM or TARIFF card. Example: with
	 * ["START","PARAM","TARIFF"], the constructor moves from START to PARAM; next moves PARAM to
	 * TARIFF; the next click finds TARIFF at the last index, sets CREATE and returns false, so the
	 * loop in the next action creates the contract.
	 */
	private boolean showNextPanel() {
		String name = masterStep.name();
		List<String> masterStepManager = contractPatternInfo.getMasterStep();
		for (int i = 0; i < masterStepManager.size(); i++) {
			if (name.equals(masterStepManager.get(i))) {
				name = i + 1 == masterStepManager.size() ? MasterStep.CREATE.name() : masterStepManager.get(i + 1);
				break;
			}
		}
		// valueOf throws IllegalArgumentException if the list holds a name that is not a
		// MasterStep constant.
		masterStep = MasterStep.valueOf(name);
		if (masterStep == MasterStep.PARAM) {
			// The card is built only when its step is reached, so the service call that loads its
			// rows runs at that point, not in the constructor.
			panel.add(getContractParameterPanel(), "contractParameter");
			cardLayout.show(panel, "contractParameter");
			return true;
		} else if (masterStep == MasterStep.TARIFF) {
			panel.add(getContractTariffPanel(), "contractTariff");
			cardLayout.show(panel, "contractTariff");
			return true;
		} else if (masterStep == MasterStep.CREATE) {
			return false;
		} else {
			return false;
		}
	}

	private JPanel getContractTariffPanel() {
		try {
			// Tariffs are loaded by contractPatternInfo's id. Every row's period is then reset to
			// start at the contract's dateFrom with a null end, and that period goes into each
			// ContractTariff when the step is confirmed.
			List<ContractTariffData> list = getContext().getWebService(ContractPatternService.class, 0).contractPatternTariffList(contractPatternInfo.getId());
			list.forEach(a -> a.setPeriod(new Period(contractCreateData.getDateFrom(), null)));
			tariffTableModel.setData(list);
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}

		FontUIResource font = (FontUIResource) UIManager.get("Table.font");
		font =  new FontUIResource(new Font(font.getName(), font.getStyle(), font.getSize() + 2));

		int tableRowHeight = getFontMetrics(font).getHeight() + 6;

		BGUTable table = new BGUTable(tariffTableModel);
		table.setFont(font);
		table.setRowHeight(tableRowHeight);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

		panel.add(new BGTitleLabel("Выбор тарифа(ов) договора:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(table, 1000, 500), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		return panel;
	}

	public String getResult() {
		return result;
	}

	public int getResultContractId() {
		return resultContractId;
	}

	/**
	 * Shows columns 0 type, 1 required flag, 2 title and 3 value. getValueAt and setValueAt handle
	 * the value column specially because it holds a typed entity attribute, not plain text.
	 */
	class ContractParameterTableModel extends BGTableModel<ContractParameterData> {

		public ContractParameterTableModel() {
			super(ContractParameterTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Тип", 70, 70, 70, "type", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Обязат.", 70, 70, 70, "required", true);
			addColumn("Параметр", 200, 300, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Значение", 200, 300, -1, "value", true, new ParamTableCellRenderer());

		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// редактируемое только поле для ввода значения параметра типа "Текст"
			return columnIndex == 3 && this.getRows().get(rowIndex).getType() == EntitySpecAttrType.TEXT;
		}


		@Override
		public Object getValueAt(ContractParameterData val, int column) throws Exception {
			// Turns the stored attribute into display text: the inner string for TEXT, toString()
			// for the other types, and "" for any other type. A null value stays null so
			// ParamTableCellRenderer shows its placeholder.
			if (column == 3) {
				if (val.getValue() == null) {
					return null;
				}

				String value;
				switch (val.getType()) {
					case TEXT: {
						value = ((EntityAttrText) val.getValue()).getValue();
						break;
					}
					case PHONE: {
						value = ((EntityAttrPhone) val.getValue()).toString();
						break;
					}
					case EMAIL: {
						value = ((EntityAttrEmail) val.getValue()).toString();
						break;
					}
					case ADDRESS: {
						value = ((EntityAttrAddress) val.getValue()).toString();
						break;
					}
					case LIST: {
						value = ((EntityAttrList) val.getValue()).toString();
						break;
					}
					case MULTILIST: {
						value = ((EntityAttrMultiList) val.getValue()).toString();
						break;
					}
					case DATE: {
						value = ((EntityAttrDate) val.getValue()).toString();
						break;
					}
					case BOOLEAN: {
						value = ((EntityAttrBoolean) val.getValue()).toString();
						break;
					}
					default:
						value = "";
						break;

				}
				return value;
			}
			// Columns other than the value column are read by the base model through their
			// identifiers.
			return super.getValue(val, column);
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			ContractParameterData rowData = this.getRows().get(rowIndex);

			switch (rowData.getType()) {
				case TEXT: {
					// A string that Utils.notBlankString rejects becomes null, which makes the
					// required check treat the parameter as unset. Otherwise a new EntityAttrText
					// is stored with id 0 and the parameter's id.
					rowData.setValue(Utils.notBlankString((String) value) ? new EntityAttrText(0, rowData.getId(), (String) value) : null);
					break;
				}
				default:
					super.setValueAt(value, rowIndex, columnIndex);
					break;
			}
		}
	}

	/**
	 * Backs the tariff step. Column 0 is an editable Boolean check box bound to "selected"; the
	 * title and period columns are shown through the base model.
	 */
	class ContractTariffTableModel extends BGTableModel<ContractTariffData> {

		public ContractTariffTableModel() {
			super(ContractTariffTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("X", Boolean.class, 70, 70, 70, "selected", true, true, new BooleanTableCellRenderer());
			addColumn("Название", 200, 300, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Период", 250, 250, 250, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());

		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			ContractTariffData rowData = this.getRows().get(rowIndex);
			// The column is matched by its identifier, not its index, so the check box update
			// survives a change in column order.
			String identitfier = this.getIdentifier(columnIndex);
			if ("selected".equals(identitfier)) {
				// Writes the check box state straight to the row; the next action's TARIFF branch
				// reads it through isSelected().
				rowData.setSelected((Boolean) value);
			} else {
				super.setValueAt(value, rowIndex, columnIndex);
			}
		}
	}

	/**
	 * Renders the parameter value column, replacing a null value with a fixed placeholder text
	 * before the usual aligned rendering.
	 */
	static class ParamTableCellRenderer extends HorizontalAlignmentTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value == null) {
				value = "[не задано]";
			}

			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}
}
