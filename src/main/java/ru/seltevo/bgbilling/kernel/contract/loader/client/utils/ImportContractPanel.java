package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Импорт договоров из текста с разделителями (CSV): первая строка - заголовок с именами
 * столбцов, каждая следующая создаёт договор по шаблону. Столбцы сопоставляются с номером, датой,
 * паролем договора и его параметрами.
 */
@SuppressWarnings("serial")
public class ImportContractPanel extends UtilPanel {

	public static final String TITLE = "Импорт договоров";
	public static final String CARD_NAME = "importContract";

	/**
	 * Столбец с кодом шаблона договора для каждой строки.
	 */
	private static final String FIELD_CONTRACT_PATTERN_ID = "contractPatternId";
	/**
	 * Префикс столбца нового текстового параметра: название параметра - остаток имени столбца.
	 */
	private static final String NEW_PARAMETER_PREFIX = "parameter";

	private static final int ROLE_SKIP = 0;
	private static final int ROLE_NEW_PARAMETER = -1;
	private static final int ROLE_TITLE = -10;
	private static final int ROLE_DATE = -11;
	private static final int ROLE_PASSWORD = -12;

	/**
	 * Типы параметров, которые утилита импорта умеет заполнять.
	 */
	private static final Set<Integer> PARAMETER_TYPES = new HashSet<>(Arrays.asList(
			EntitySpecAttrType.TEXT.getCode(), EntitySpecAttrType.DATE.getCode(), EntitySpecAttrType.BOOLEAN.getCode(),
			EntitySpecAttrType.EMAIL.getCode(), EntitySpecAttrType.ADDRESS.getCode()));

	private JTextArea info = new JTextArea(6, 30);
	private AtomicReference<String> data = new AtomicReference<>();
	private BGUComboBox<IdTitle> patternComboBox = new BGUComboBox<>();
	private BGTextField fieldSeparator = new BGTextField(3);
	private BGTextField datePattern = new BGTextField(15);
	private JCheckBox contractClear = new JCheckBox("удалить договоры с метками из настройки loader.import.contract.clean.label.ids перед импортом");
	private ColumnMapTableModel columnMapTableModel = new ColumnMapTableModel();
	/**
	 * Возможные назначения столбцов: служебные (код не больше 0) и параметры договора.
	 */
	private List<IdTitle> roles = new ArrayList<>();

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 15, 2, 5), 0, 0));

		add(getColumnPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(15, 5, 2, 5), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		fillRoles();
		loadPatterns();
	}

	private JPanel getColumnPanel() {
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.add(getSourcePanel());
		panel.add(getColumn2Panel());
		return panel;
	}

	/**
	 * 1 колонка - источник данных.
	 */
	private JPanel getSourcePanel() {
		info.setText(""
				+ "Первая строка - имена столбцов через разделитель, далее по строке на договор, например\n"
				+ "title,date,parameterФИО\n"
				+ "B0885-21,01.01.2022,Иванов Иван Иванович\n"
				+ "Значения с разделителем заключаются в кавычки. Столбец contractPatternId задаёт шаблон договора "
				+ "для строки, если шаблон не выбран. Для столбца вида parameterНАЗВАНИЕ без подходящего параметра "
				+ "создаётся текстовый параметр НАЗВАНИЕ. Даты параметров - в формате DD.MM.YYYY.");

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getInfoPanel(this.info), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
		panel.add(getDataPanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getFilePanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		return panel;
	}

	/**
	 * 2 колонка - настройки импорта и сопоставление столбцов.
	 */
	private JPanel getColumn2Panel() {
		fieldSeparator.setText(",");
		datePattern.setText("dd.MM.yyyy");

		BGButton scan = new BGButton("Сканировать заголовок данных");
		scan.addActionListener(e -> columnScan());

		BGUTable table = new BGUTable(this.columnMapTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
					ColumnMapData row = columnMapTableModel.getSelectedRow();
					if (row != null) {
						new ColumnMapEditor("Назначение столбца", row).open();
					}
				}
			}
		});

		JPanel settings = new JPanel(new GridBagLayout());
		settings.add(new JLabel("Шаблон договора:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 3, 5), 0, 0));
		settings.add(this.patternComboBox, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
		settings.add(new JLabel("Разделитель полей:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 3, 5), 0, 0));
		settings.add(this.fieldSeparator, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
		settings.add(new JLabel("Формат даты договора:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 3, 5), 0, 0));
		settings.add(this.datePattern, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
		settings.add(this.contractClear, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 3, 5), 0, 0));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(settings, new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		panel.add(new JLabel("Назначение столбцов (двойной щелчок - изменить)"),
				new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 5), 0, 0));
		panel.add(scan, new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 5), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(table, 200, 200),
				new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(3, 5, 5, 5), 0, 0));
		panel.add(getImportResultPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(2, 0, 5, 0), 0, 0));
		return panel;
	}

	private void fillRoles() {
		roles.clear();
		roles.add(new IdTitle(ROLE_SKIP, "=== не загружать ==="));
		roles.add(new IdTitle(ROLE_TITLE, "Номер договора"));
		roles.add(new IdTitle(ROLE_DATE, "Дата договора"));
		roles.add(new IdTitle(ROLE_PASSWORD, "Пароль договора"));
		roles.add(new IdTitle(ROLE_NEW_PARAMETER, "Новый текстовый параметр"));
		for (ContractParameterGroupAttr attr : getContractParameterList()) {
			if (PARAMETER_TYPES.contains(attr.getType())) {
				roles.add(new IdTitle(attr.getId(), "Параметр: " + attr.getTitle() + " ["
						+ EntitySpecAttrType.optEntitySpecAttrType(attr.getType()).map(EntitySpecAttrType::getTypeTitle).orElse("") + "]"));
			}
		}
	}

	private void loadPatterns() {
		List<IdTitle> list = new ArrayList<>();
		// Код 0 - шаблон берётся из столбца contractPatternId каждой строки.
		list.add(new IdTitle(0, "=== из столбца " + FIELD_CONTRACT_PATTERN_ID + " ==="));
		try {
			list.addAll(getLoaderService().getContractPatternList());
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}
		this.patternComboBox.setData(list);
		this.patternComboBox.setSelectedIndex(list.size() > 1 ? 1 : 0);
	}

	/**
	 * Разбирает заголовок данных и сопоставляет столбцы по именам: с параметром того же названия,
	 * столбец вида parameterНАЗВАНИЕ - с текстовым параметром НАЗВАНИЕ или с новым параметром.
	 */
	private void columnScan() {
		List<ColumnMapData> rows = new ArrayList<>();
		String text = this.data.get();
		if (Utils.notBlankString(text)) {
			char separator = getSeparator();
			List<String> headers = new ArrayList<>();
			parse(text.replace("_x000D_\n", "\\n").split("\n")[0].toCharArray(), separator, headers);

			List<ContractParameterGroupAttr> attrs = getContractParameterList();
			for (String name : headers) {
				if (FIELD_CONTRACT_PATTERN_ID.equals(name)) {
					continue;
				}
				int role = ROLE_SKIP;
				String title = name.trim();
				if (title.startsWith(NEW_PARAMETER_PREFIX) && title.length() > NEW_PARAMETER_PREFIX.length()) {
					String parameterTitle = name.substring(NEW_PARAMETER_PREFIX.length());
					role = attrs.stream()
							.filter(a -> a.getType() == EntitySpecAttrType.TEXT.getCode() && a.getTitle().equals(parameterTitle))
							.findFirst().map(a -> a.getId()).orElse(ROLE_NEW_PARAMETER);
				} else {
					role = attrs.stream()
							.filter(a -> PARAMETER_TYPES.contains(a.getType()) && a.getTitle().equals(title))
							.findFirst().map(a -> a.getId()).orElse(ROLE_SKIP);
				}
				rows.add(new ColumnMapData(name, role));
			}
		}
		this.columnMapTableModel.setData(rows);
	}

	private char getSeparator() {
		String separator = this.fieldSeparator.getText();
		return separator == null || separator.isEmpty() ? ',' : separator.charAt(0);
	}

	/**
	 * Разбор строки CSV по тем же правилам, что и на сервере: кавычки ограничивают поле, двойная
	 * кавычка внутри него означает одну кавычку.
	 */
	private void parse(char[] line, char separator, List<String> values) {
		int pos1 = 0;
		int pos2 = 0;
		while (pos2 < line.length) {
			if (line[pos2] == '"') {
				pos2++;
				while (pos2 < line.length) {
					if (line[pos2] == '"') {
						if (pos2 != line.length - 1 && line[pos2 + 1] == '"') {
							pos2 = pos2 + 2;
						} else {
							pos2++;
							break;
						}
					} else {
						pos2++;
					}
				}
			} else {
				while (pos2 < line.length && line[pos2] != separator) {
					pos2++;
				}
			}

			if (pos1 == pos2) {
				values.add("");
			} else {
				values.add(new String(Arrays.copyOfRange(line, line[pos1] == '"' ? pos1 + 1 : pos1,
						line[pos2 - 1] == '"' ? pos2 - 1 : pos2)).replace("\"\"", "\""));
			}
			pos2++;
			pos1 = pos2;
		}
	}

	@Override
	protected void doUtil() {
		if (Utils.isBlankString(this.data.get())) {
			ClientUtils.showErrorMessageDialog("Введите данные");
			return;
		}
		String separator = this.fieldSeparator.getText();
		if (separator == null || separator.length() != 1) {
			ClientUtils.showErrorMessageDialog("Укажите разделитель полей (один символ)");
			return;
		}
		IdTitle pattern = this.patternComboBox.getSelectedItem();
		if (pattern == null) {
			ClientUtils.showErrorMessageDialog("Выберите шаблон договора");
			return;
		}
		if (this.columnMapTableModel.getRows().isEmpty()) {
			ClientUtils.showErrorMessageDialog("Сканируйте заголовок данных и укажите назначение столбцов");
			return;
		}

		JSONObject config = new JSONObject();
		config.put("contractClear", new JSONObject().put("value", this.contractClear.isSelected()));
		config.put("contractPattern", new JSONObject()
				.put("contractPatternId", pattern.getId())
				.put("fieldContractPatternId", pattern.getId() == 0));
		config.put("fieldSeparator", separator);

		JSONArray contractParams = new JSONArray();
		for (ColumnMapData row : this.columnMapTableModel.getRows()) {
			switch (row.getRole()) {
				case ROLE_SKIP:
					break;
				case ROLE_TITLE:
					if (config.has("contractTitle")) {
						ClientUtils.showErrorMessageDialog("Номер договора назначен нескольким столбцам");
						return;
					}
					config.put("contractTitle", new JSONObject().put("field", row.getName()));
					break;
				case ROLE_DATE:
					if (config.has("contractDate")) {
						ClientUtils.showErrorMessageDialog("Дата договора назначена нескольким столбцам");
						return;
					}
					config.put("contractDate", new JSONObject().put("field", row.getName())
							.put("fieldPattern", Utils.maskNull(this.datePattern.getText(), "dd.MM.yyyy")));
					break;
				case ROLE_PASSWORD:
					if (config.has("contractPassword")) {
						ClientUtils.showErrorMessageDialog("Пароль договора назначен нескольким столбцам");
						return;
					}
					config.put("contractPassword", new JSONObject().put("field", row.getName()));
					break;
				case ROLE_NEW_PARAMETER:
					// Название нового параметра - имя столбца без префикса.
					if (!row.getName().startsWith(NEW_PARAMETER_PREFIX) || row.getName().length() <= NEW_PARAMETER_PREFIX.length()) {
						ClientUtils.showErrorMessageDialog("Новый параметр создаётся только для столбца вида "
								+ NEW_PARAMETER_PREFIX + "НАЗВАНИЕ: " + row.getName());
						return;
					}
					contractParams.put(new JSONObject().put("name", row.getName()).put("value", ROLE_NEW_PARAMETER));
					break;
				default:
					contractParams.put(new JSONObject().put("name", row.getName()).put("value", row.getRole()));
			}
		}
		config.put("contractParams", contractParams);

		if (this.contractClear.isSelected()
				&& !ClientUtils.confirm("Перед импортом будут удалены договоры с метками из настройки loader.import.contract.clean.label.ids. Продолжить?", "Подтверждение")) {
			return;
		}

		try {
			this.importResult.setText(getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractUtil",
				this.data.get(), config.toString()));
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
			return;
		}

		ClientUtils.showMessageDialog("Данные загружены");
	}

	@Override
	protected void doClearForm() {
		this.columnMapTableModel.setData(new ArrayList<>());
		this.contractClear.setSelected(false);
		this.fieldSeparator.setText(",");
		this.datePattern.setText("dd.MM.yyyy");
	}

	@Override
	protected void initActions() {
		// Обновляется только список шаблонов договоров.
		new BGActionRefresh((event) -> {
			if (isJbInited()) {
				loadPatterns();
			}
		});
	}

	public class ColumnMapData {
		private String name;
		private int role;

		public ColumnMapData(String name, int role) {
			this.name = name;
			this.role = role;
		}

		public String getName() {
			return this.name;
		}

		public int getRole() {
			return this.role;
		}

		public void setRole(int role) {
			this.role = role;
		}
	}

	class ColumnMapEditor extends BGEditorDialog<ColumnMapData> {
		private BGUList<IdTitle> list = new BGUList<>();

		public ColumnMapEditor(String title, ColumnMapData data) {
			super(title, data);
		}

		@Override
		public void doDialogPanel() {
			BGTextField name = new BGTextField(30);
			name.setText(this.data.getName());
			name.setEditable(false);

			addFieldV("Столбец", name);
			addFieldV("Назначение", BGSwingUtilites.wrapScrollPane(this.list, 500, 300));

			this.list.setData(roles);
			this.list.setSelectedId(this.data.getRole(), true);
		}

		@Override
		public boolean doApply() throws Exception {
			this.data.setRole(this.list.optSelectedValue().map(a -> a.getId()).orElse(ROLE_SKIP));
			columnMapTableModel.fireTableDataChanged();
			return true;
		}
	}

	class ColumnMapTableModel extends BGTableModel<ColumnMapData> {
		public ColumnMapTableModel() {
			super(ColumnMapTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Столбец", 150, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Назначение", 200, 300, -1, "role", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(ColumnMapData val, int column) throws Exception {
			if ("role".equals(getIdentifier(column))) {
				return roles.stream().filter(a -> a.getId() == val.getRole()).findFirst()
						.map(a -> a.getTitle()).orElse("=== не загружать ===");
			}
			return super.getValue(val, column);
		}
	}
}
