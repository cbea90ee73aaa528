/*
 * Shows a contract pattern's general settings as a two-column table of named parameters, each
 * holding its current value as a string key. A double-click opens a dialog chosen by which
 * parameter was clicked: two toggle buttons, a combo box filled from a server supplier, or a
 * regex-checked text field. setData rebuilds the asynchronous lookup lists that turn stored keys
 * into display titles, and feeds contract parameter attributes to the master panel below the
 * table. setPatternData copies a loaded ContractPattern into the parameters, setRequestData writes
 * them and the master panel's settings into a save request, and resetData restores the defaults.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingSupplier;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 *  Таб общих параметров шаблона договора
 */
public class PatternGeneralPanel extends PatternBaseTabPanel {
	/**
	 * Request attribute name under which setRequestData sends the selected comment pattern id.
	 */
	private static final String TITLE_PATTERN_ID = "title_pattern_id";

	/**
	 * The data last passed to setData; openEditor passes it back to setData after each edit so the
	 * lookup lists are rebuilt.
	 */
	private PatternData patternData;
	private PatternMasterPanel patternMasterPanel;
	private GeneralParamTableModel paramTableModel;

	/**
	 * Fixed choices for the two-button editors: the key is what Param stores and sends, the value
	 * is the label. Element 0 becomes the first button, element 1 the second.
	 */
	private final List<KeyValue> faceValues = Arrays.asList(new KeyValue("0", "Физическое"), new KeyValue("1", "Юридическое"));
	private final List<KeyValue> modeValues = Arrays.asList(new KeyValue("0", "Кредит"), new KeyValue("1", "Дебет"));
	private final List<KeyValue> limitModeLKValues = Arrays.asList(new KeyValue("on", "Разблокировано"), new KeyValue("off", "Заблокировано"));
	private final List<KeyValue> patternModeValues = Arrays.asList(new KeyValue("basic", "Базовый"), new KeyValue("master", "Мастер"));

	/**
	 * Lookup lists used only for display in the value column; they stay null until the first
	 * setData call, and the table model then substitutes empty lists.
	 */
	private Async<List<KeyValue>> statusValues;
	private Async<List<KeyValue>> domainValues;
	private Async<List<KeyValue>> webMenuValues;
	private Async<List<KeyValue>> parameterValues;
	private Async<List<KeyValue>> commentPatternValues;
	private Async<List<KeyValue>> patternGeneratorValues;
	private Async<List<IdTitle>> contractParameterValues;

	/**
	 * Built once in the constructor and shared by the Async lookups in setData and the EditorList
	 * dialogs, so the combo box and the table resolve keys against lists from the same source.
	 */
	private ThrowingSupplier<List<KeyValue>> domainSupplier;
	private ThrowingSupplier<List<KeyValue>> statusSupplier;
	private ThrowingSupplier<List<KeyValue>> webMenuSupplier;
	private ThrowingSupplier<List<KeyValue>> parameterSupplier;
	private ThrowingSupplier<List<KeyValue>> commentPatternSupplier;
	private ThrowingSupplier<List<KeyValue>> patternGeneratorSupplier;

	/**
	 * Each Param starts with the key of its "nothing chosen" or default entry, e.g. "-1" for the
	 * web menu matches the "По умолчанию" entry its supplier puts first.
	 */
	private Param paramPatternName = new Param("Шаблон имени", "0");
	private Param paramLifetime = new Param("Время жизни (дни, 0 - неограничено)", "0");
	private Param paramLimit = new Param("Лимит", "0");
	private Param paramLimitModeLK = new Param("Режим управления лимитом в ЛК", "off");
	private Param paramFace = new Param("Лицо", "0");
	private Param paramMode = new Param("Режим договора", "0");
	private Param paramStatus = new Param("Статус договора", "0");
	private Param paramDomain = new Param("Домен", "0");
	private Param paramCommentPattern = new Param("Шаблон комментария договора", "0");
	private Param paramParameter = new Param("Группа параметров договора", "0");
	private Param paramWebMenu = new Param("Web-меню", "-1");
	private Param paramPatternMode = new Param("Режим шаблона", "basic");

	/**
	 * This list's order is the row order of the table; the domain row comes after the parameter
	 * group row here, unlike the field order above.
	 */
	private List<Param> params = Arrays.asList(
			paramPatternName,
			paramLifetime,
			paramLimit,
			paramLimitModeLK,
			paramFace,
			paramMode,
			paramStatus,
			paramCommentPattern,
			paramParameter,
			paramDomain,
			paramWebMenu,
			paramPatternMode
    );

	public PatternGeneralPanel(Document moduleDoc) {
		patternMasterPanel = new PatternMasterPanel();
		paramTableModel = new GeneralParamTableModel();
		// Status ids become strings because Param values and KeyValue keys are compared as
		// strings.
		statusSupplier = () -> getKernelContext().getWebService(ContractStatusService.class).getStatusList(false).stream()
				.map(status -> new KeyValue(String.valueOf(status.getId()), status.getTitle())).toList();
		webMenuSupplier = () -> {
			List<KeyValue> values = new ArrayList<>();

			// The default entry is added before the server's menus, so it is first and matches the
			// initial Param value "-1".
			values.add(new KeyValue("-1", "По умолчанию"));

			getKernelContext().getWebService(BGWebService.class).webMenuList(false).forEach(
					webMenu -> values.add(new KeyValue(String.valueOf(webMenu.getId()), webMenu.getGuiTitle()))
			);

			return values;
		};
        parameterSupplier = () -> getKernelContext().getWebService(ContractPatternService.class).contractParameterGroupList();
		commentPatternSupplier = () -> getKernelContext().getWebService(ContractPatternService.class).contractCommentPatternList();
		domainSupplier = () -> {
			List<Domain> domains = getContext().getDirectory(Domain.class, 0).list();

			List<KeyValue> domainsWithoutParents = new ArrayList<>(domains.size() + 1);

			// A key "0" entry labelled with NO_SELECT's text is put first so a pattern with domain
			// 0 still finds a matching item.
			KeyValue separator = new KeyValue("0", KeyValue.NO_SELECT.getValue());

			domainsWithoutParents.add(separator);

			// Each domain is labelled with its full ancestor path built by buildDomainPath, so
			// nested domains with equal titles stay distinguishable.
			domains.forEach(domain -> {
                KeyValue keyValue = new KeyValue(String.valueOf(domain.getId()), null);
                buildDomainPath(domains, domain.getId(), keyValue);
                domainsWithoutParents.add(keyValue);
            });

			return domainsWithoutParents;
		};
		patternGeneratorSupplier = () -> {
			List<KeyValue> values = new ArrayList<>();
			// Blank first entry with key "0", matching the initial name pattern value "0".
			values.add(new KeyValue("0", ""));

			values.addAll(getContext().getWebService(ContractPatternService.class, 0)
					.patternGeneratorTitles().stream()
					.map(generator -> new KeyValue(String.valueOf(generator.getId()), generator.getTitle()))
					.toList());

			return values;
		};
        // Takes the look-and-feel table font and enlarges it by two points, e.g. 12 becomes 14;
        // row height is then that font's line height plus 3 pixels so the larger text is not
        // clipped.
        FontUIResource font = (FontUIResource)UIManager.get("Table.font");
        font = new FontUIResource(new Font(font.getName(), font.getStyle(), font.getSize() + 2));
        int fontHeight = this.getFontMetrics(font).getHeight() + 3;
        BGUTable table = new BGUTable(paramTableModel);
        table.setFont(font);
        table.setRowHeight(fontHeight);
        table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click opens an editor; single clicks just select the
				// row.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					PatternGeneralPanel.this.openEditor();
				}
			}
		});
        paramTableModel.setData(params);
        setLayout(new GridBagLayout());
		// The table has vertical weight 1.0 and takes all spare height; the master panel has
		// weight 0 and keeps the 300x400 size set on it.
		add(new JScrollPane(table),
			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(BGSwingUtilites.setDimension(patternMasterPanel, 300, 400),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Picks the editor for the selected row, opens it, and then calls setData with the stored
	 * pattern data so the lookup lists are rebuilt. A row with no branch below opens nothing but
	 * still triggers that rebuild.
	 */
	private void openEditor() {
		Param param = paramTableModel.getSelectedRow();
		EditorWithTwoButton editorWithTwoButton;
		EditorList editorList;
		EditorText editorText;
		// Rows are matched by identity (==), which works because every row is one of the Param
		// fields placed in params.
		if (param == paramLimitModeLK) {
			editorWithTwoButton = new EditorWithTwoButton(param.name, param, limitModeLKValues.get(0), limitModeLKValues.get(1));
			editorWithTwoButton.open();
		} else if (param == paramFace) {
			editorWithTwoButton = new EditorWithTwoButton(param.name, param, faceValues.get(0), faceValues.get(1));
			editorWithTwoButton.open();
		} else if (param == paramMode) {
			editorWithTwoButton = new EditorWithTwoButton(param.name, param, modeValues.get(0), modeValues.get(1));
			editorWithTwoButton.open();
		} else if (param == paramPatternMode) {
			editorWithTwoButton = new EditorWithTwoButton(param.name, param, patternModeValues.get(0), patternModeValues.get(1));
			editorWithTwoButton.open();
		}  else if (param == paramPatternName) {
			editorList = new EditorList(param.name, param, patternGeneratorSupplier);
			editorList.open();
		} else if (param == paramLifetime) {
			// Lifetime accepts only unsigned digits, e.g. "30"; the limit pattern also allows a
			// leading minus, e.g. "-500", but no decimal point.
			editorText = new EditorText(param.name, param, "^\\d+$");
			editorText.open();
		} else if (param == paramLimit) {
			editorText = new EditorText(param.name, param, "^-?\\d+$");
			editorText.open();
		} else if (param == paramStatus) {
			editorList = new EditorList(param.name, param, statusSupplier);
			editorList.open();
		} else if (param == paramDomain) {
			editorList = new EditorList(param.name, param, domainSupplier);
			editorList.open();
		} else if (param == paramCommentPattern) {
			editorList = new EditorList(param.name, param, commentPatternSupplier);
			editorList.open();
		} else if (param == paramParameter) {
			editorList = new EditorList(param.name, param, parameterSupplier);
			editorList.open();
		} else if (param == paramWebMenu) {
			editorList = new EditorList(param.name, param, webMenuSupplier);
			editorList.open();
		}

		setData(patternData);
	}

	@Override
	public void setData(PatternData patternData) {
		this.patternData = patternData;

		statusValues = Async.of(statusSupplier);
		domainValues = Async.of(domainSupplier);
		webMenuValues = Async.of(webMenuSupplier);
		parameterValues = Async.of(parameterSupplier);
		commentPatternValues = Async.of(commentPatternSupplier);
		patternGeneratorValues = Async.of(patternGeneratorSupplier);
		contractParameterValues = Async.of(() -> {
			List<IdTitle> values = new ArrayList<>();

			getContext().getWebService(ContractParameterService.class, 0)
					.contractParameterGroupAttrList().stream()
					.filter(attr -> attr.getType() > 0)
					.forEach(attr -> values.add(new IdTitle(attr.getId(), attr.getTitle() + " [" + attr.getTypeName() + "]")));

			return values;
		});

		this.patternMasterPanel.setData(contractParameterValues.get());
	}

	/**
	 * Prepends the title of the domain with the given id to the label, then recurses with that
	 * domain's parent id and stops when no domain has that id. Example: domain 3 "Sub" with parent
	 * 1 "Root", and no domain with id 0: "Sub", then "Root => Sub", then stop.
	 */
	private void buildDomainPath(List<Domain> domains, int id, KeyValue value) {
		Domain domain = domains.stream().filter(item -> item.getId() == id).findFirst().orElse(null);
		if (domain != null) {
			value.setValue(domain.getGuiTitle() + (value.getValue() == null ? "" : " => " + value.getValue()));
			buildDomainPath(domains, domain.getParentId(), value);
		}
	}

	@Override
	public void setPatternData(ContractPattern contractPattern) {
		paramPatternName.setValue(contractPattern.getNamePatternId());
		paramLifetime.setValue(contractPattern.getDaysToLive());
		// The "####.##" pattern drops trailing zeros and keeps at most two decimals, e.g. 150.00
		// gives "150" and 12.5 gives "12.5", using the default locale's decimal separator.
		paramLimit.setValue(new DecimalFormat("####.##").format(contractPattern.getClosesumma()));
		paramLimitModeLK.setValue(contractPattern.getLimitMode());
		paramFace.setValue(contractPattern.getFc());
		paramMode.setValue(contractPattern.getMode());
		paramStatus.setValue(contractPattern.getStatus());
		paramDomain.setValue(contractPattern.getDomainId());
		paramCommentPattern.setValue(contractPattern.getPatternId());
		paramParameter.setValue(contractPattern.getParamsGroupId());
		paramWebMenu.setValue(contractPattern.getWebMenuId());
		paramPatternMode.setValue(contractPattern.getPatternMode());

		// The fields were changed in place, so the table must be told its data changed to redraw
		// the value column.
		paramTableModel.fireTableDataChanged();
		patternMasterPanel.setValue(contractPattern);
	}

	@Override
	public boolean setRequestData(Request request) {
		// Copies every parameter and master panel setting into the request; returns false, after
		// showing an error, when a required choice is missing.
		request.setAttribute("dtl", paramLifetime.getValue());
		request.setAttribute("name_pattern_id", paramPatternName.getValue());
		request.setAttribute("domainId", paramDomain.getValue());
		request.setAttribute("limit", paramLimit.getValue());
		request.setAttribute("status", paramStatus.getValue());
		request.setAttribute("limitMode", paramLimitModeLK.getValue());
		request.setAttribute("mode", paramMode.getValue());
		request.setAttribute("face", paramFace.getValue());
		// The pattern mode is sent under two attribute names, "patternMode" and "pattern_mode".
		request.setAttribute("patternMode", paramPatternMode.getValue());
		request.setAttribute("web_menu_id", paramWebMenu.getValue());
		request.setAttribute("pattern_mode", paramPatternMode.getValue());

		request.setAttribute("masterHandlerClass", patternMasterPanel.getHandlerClass());
		request.setAttribute("masterRequiredParameterIds", Utils.toString(patternMasterPanel.getMasterRequiredParameterIds()));
		request.setAttribute("masterOptionalParameterIds", Utils.toString(patternMasterPanel.getMasterOptionalParameterIds()));
		request.setAttribute("masterTariffMode", patternMasterPanel.getMasterTariffMode());

		// Any value below -1 is treated as no selection: the method returns false before the
		// remaining attributes are set, though the ones above are already in the request.
		int value = Utils.parseInt(paramCommentPattern.getValue());
		if (value < -1) {
			ClientUtils.showErrorMessageDialog("Не выбран шаблон комментария!");
			return false;
		}
		request.setAttribute(TITLE_PATTERN_ID, value);

		value = Utils.parseInt(paramParameter.getValue());
		if (value < -1) {
			ClientUtils.showErrorMessageDialog("Не выбрана группа параметров договора!");
			return false;
		}
		request.setAttribute("parameter", value);
		return true;
	}

	@Override
	public void resetData() {
		// Sets the defaults back without firing a table change, so the display updates only when
		// the table is next repainted or notified.
		paramPatternName.setValue("");
		paramLifetime.setValue("0");
		paramLimit.setValue("0");
		paramLimitModeLK.setValue("off");
		paramFace.setValue("0");
		paramMode.setValue("0");
		paramStatus.setValue("0");
		paramDomain.setValue("0");
		paramCommentPattern.setValue("0");
		paramParameter.setValue("0");
		paramWebMenu.setValue("-1");
		paramPatternMode.setValue("basic");
	}

	/**
	 * Shows the Param name and value columns; for choice parameters the value column shows the
	 * matching title instead of the raw key.
	 */
	class GeneralParamTableModel extends BGTableModel<Param> {
		public GeneralParamTableModel() {
			super(GeneralParamTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Параметр", 300, 400, 500, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Значение", 200, 300, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(Param val, int column) throws Exception {
			String identifier = getIdentifier(column);
			// Only the "value" column is translated; the "name" column and any raw-value parameter
			// such as lifetime or limit fall through to the base model.
			if ("value".equals(identifier)) {
				if(val == paramFace) return getVal(val, faceValues);
				if(val == paramMode) return getVal(val, modeValues);
				if(val == paramLimitModeLK) return getVal(val, limitModeLKValues);
				if (val == paramPatternMode) return getVal(val, patternModeValues);
				// Lookup fields are null before setData has run, so an empty list is used and the
				// cell shows the fallback title.
				if (val == paramStatus) return getVal(val, statusValues != null ? statusValues.get() : Collections.emptyList());
				if (val == paramCommentPattern) return getVal(val, commentPatternValues != null ? commentPatternValues.get() : Collections.emptyList());
				if (val == paramParameter) return getVal(val, parameterValues != null ? parameterValues.get() : Collections.emptyList());
				if (val == paramWebMenu) return getVal(val, webMenuValues != null ? webMenuValues.get() : Collections.emptyList());
				if (val == paramDomain) return getVal(val, domainValues != null ? domainValues.get() : Collections.emptyList());
				if (val == paramPatternName) return getVal(val, patternGeneratorValues != null ? patternGeneratorValues.get() : Collections.emptyList());
			}
			return super.getValue(val, column);
		}

		/**
		 * Finds the entry whose key equals the stored value; when none matches, the title of a new
		 * empty KeyValue is shown instead.
		 */
		private String getVal(Param param, List<KeyValue> values) {
            return values.stream().filter(keyValue -> keyValue.getKey().equals(param.getValue())).findFirst().orElse(new KeyValue()).getGuiTitle();
        }
	}

	/**
	 * One table row: a fixed display name and a mutable string value that the editors overwrite
	 * and setRequestData reads.
	 */
	public class Param {
		private final String name;
		private String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		/**
		 * Lets setPatternData store numeric pattern fields as their decimal string.
		 */
		public void setValue(int value) {
			this.value = String.valueOf(value);
		}
	}

	/**
	 * Single-line text dialog; the value is stored only if the entered text matches the given
	 * pattern.
	 */
	class EditorText extends BGEditorDialog<Param> {
		private String regexp = ".*";
		private BGTextField value = new BGTextField(40);

		public EditorText(String title, Param data, String regexp) {
			super(title, data);
			this.regexp = regexp;
		}

		public void doDialogPanel () {
			this.value.setHorizontalAlignment(SwingConstants.CENTER);

			panel.add(value, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			value.setText(data.getValue());
		}

		@Override
		public boolean doApply() throws Exception {
			// String.matches requires the whole text to match, so "12a" fails "^\\d+$"; on failure
			// the dialog reports an error and returns false, and the Param keeps its old value.
			if (!value.getText().matches(regexp)) {
				ClientUtils.showErrorMessageDialog("Некорректное значение параметра");
				return false;
			}

			data.setValue(value.getText());

			return true;
		}
	}

	/**
	 * Combo box dialog filled from a supplier at build time; applying stores the selected entry's
	 * key.
	 */
	class EditorList extends BGEditorDialog<Param> {
		private ThrowingSupplier<List<KeyValue>> supplier = null;
		private BGUComboBoxRefresh<KeyValue> list = new BGUComboBoxRefresh<KeyValue>();
		
		public EditorList(String title, Param data, ThrowingSupplier<List<KeyValue>> supplier) {
			super(title, data);
			
			this.supplier = supplier;
		}

		public void doDialogPanel () {
			Dimension dimension = new Dimension(500, 32);
			
			panel.add(list, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));
			
			list.setMinimumSize(dimension);
			list.setPreferredSize(dimension);
			list.setSupplier(supplier);
			
			// Loads the list through the combo box's refresh, then selects the entry whose key
			// equals the current value, or the first entry when none matches.
			List<KeyValue> values = list.refresh();
			list.setData(values);
			list.setSelectedItem(values.stream().filter(keyValue -> keyValue.getKey().equals(data.getValue())).findFirst().orElseGet(() -> values.isEmpty() ? null : values.get(0)));
		}
		
		@Override
		public boolean doApply() throws Exception {
			// Stores the key, not the label, so the value stays comparable with the lookup lists
			// in the table model.
			data.setValue(list.getSelectedItem().getKey());

			return true;
		}
	}

	/**
	 * Dialog with two mutually exclusive toggle buttons; each button's action command carries its
	 * key, and its text the label.
	 */
	class EditorWithTwoButton extends BGEditorDialog<Param> {
		private KeyValue value1;
		private KeyValue value2;
		private ButtonGroup buttonGroup = new ButtonGroup();
		private JToggleButton button1 = new JToggleButton();
		private JToggleButton button2 = new JToggleButton();

		public EditorWithTwoButton(String title, Param data, KeyValue value1, KeyValue value2) {
			super(title, data);
			this.value1 = value1;
			this.value2 = value2;
		}

		public void doDialogPanel () {
			Dimension dimension = new Dimension(175, 32);

			button1.setText(value1.getValue());
			button1.setActionCommand(value1.getKey());
			button1.setMinimumSize(dimension);
			button1.setPreferredSize(dimension);
			buttonGroup.add(button1);

			button2.setText(value2.getValue());
			button2.setActionCommand(value2.getKey());
			button2.setMinimumSize(dimension);
			button2.setPreferredSize(dimension);
			buttonGroup.add(button2);

			panel.add(button1, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 10, 0), 0, 0));
			panel.add(button2, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 10, 0), 0, 0));


			// Selects the button whose key equals the current value; when neither matches, both
			// start unselected.
			Enumeration<AbstractButton> enumeration = buttonGroup.getElements();
			while(enumeration.hasMoreElements()) {
				AbstractButton abstractButton = enumeration.nextElement();
				abstractButton.setSelected(abstractButton.getActionCommand().equals(data.getValue()));
			}
		}

		@Override
		public boolean doApply() throws Exception {
			// The ButtonGroup's selection model returns the action command of the pressed button,
			// which is the key stored into the Param.
			data.setValue(buttonGroup.getSelection().getActionCommand());

			return true;
		}
	}
}
