/*
 * Builds a client panel that links contracts to tariff plans from tab-separated lines of contract
 * number, tariff title and start date. Scanning collects the distinct tariff titles found in the
 * data and loads the billing tariff plan titles from `TariffService`. It then fills a mapping
 * table in which each imported title is matched to a plan id by exact title, or 0 when there is no
 * match. Double-clicking a row opens an editor for choosing another plan. `doUtil` sends the raw
 * text plus a config holding the mapping and the delete-existing-tariffs flag to a server utility.
 * `tariffPlanTitles` is shared by the scan, the editor list and the table renderer, and it stays
 * empty until a scan has loaded it.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client.utils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.loader.client.UtilPanel;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

@SuppressWarnings("serial")
public class LinkContractToTariff extends UtilPanel {

	public static final String TITLE = "Привязка тарифов к договорам";
	public static final String CARD_NAME = "linkContractToTariff";

	private TariffMapTableModel tariffMapTableModel = new TariffMapTableModel();
	private JCheckBox cleanContractTariff = new JCheckBox("удалять привязанные тарифы с договора перед импортом");
	private AtomicReference<String> data = new AtomicReference<>();
	/**
	 * Holds the plan list from the last successful scan. The table's "to" column and the editor's
	 * choice list both read it, so titles resolve only after a scan.
	 */
	private List<IdTitle> tariffPlanTitles = new ArrayList<>();

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());

		add(new PanelTitleLabel(TITLE), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(5, 15, 2, 5), 0, 0));

		add(getColumnPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(15, 5, 2, 5), 0, 0));

		add(getButtonPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel getColumnPanel() {
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.add(getSourcePanel());
		panel.add(getColumn2Panel());
		return panel;
	}

	/**
	 * 1 колока - источник данных
	 */
	private JPanel getSourcePanel() {
		JTextArea info = new JTextArea(4, 30);
		info.setText("НОМЕР_ДОГОВОРА<TAB>НАЗВАНИЕ_ТАРИФА<TAB>НАЧАЛО_ПЕРИОДА_ТАРИФА_YYYY-MM-DD\n" + "например\n"
				+ "B0885-21  Тариф1  2022-01-01");

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getInfoPanel(info), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
		panel.add(getDataPanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getFilePanel(this.data), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		return panel;
	}

	/**
	 * 2 колока - сказнирование данных
	 */
	private JPanel getColumn2Panel() {
		BGButton scan = new BGButton("Сканировать данные для импорта");
		// Scanning rebuilds the whole mapping table, so any manual edits to the mapping are lost
		// when it is pressed again.
		scan.addActionListener(e -> tariffScan());

		BGUTable table = new BGUTable(this.tariffMapTableModel);
		// Single selection ensures the double-click editor works on exactly one row, the one
		// returned by `getSelectedRow()`.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
					new TariffMapEditor("Редактор мапинга", LinkContractToTariff.this.tariffMapTableModel.getSelectedRow())
						.open();
				}
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Мапинг тарифов (тариф в импорте -> тариф в биллинге)"),
			new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 0, 5), 0, 0));
		panel.add(scan, new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 5), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(table, 200, 300),
			new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 5, 5, 5), 0, 0));

		panel.add(this.cleanContractTariff, new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		panel.add(getImportResultPanel(), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(2, 0, 5, 0), 0, 0));
		return panel;
	}

	private void tariffScan() {
		List<TariffMapData> tariffMapDatas = new ArrayList<>();

		// With no data the table is set to an empty list, which clears any previous mapping.
		if (this.data.get() != null) {
			String[] lines = this.data.get().split("\n");

			// The set removes duplicate titles, so ten lines with "Тариф1" give one mapping row.
			// Row order follows the hash set, not the input order.
			Set<String> tariffSet = new HashSet<>();
			for (String line : lines) {
				String[] a = line.split("\t");
				// Only lines with exactly three fields count. For example,
				// "B0885-21\tТариф1\t2022-01-01" contributes "Тариф1". `split` drops trailing
				// empty strings, so "B0885-21\tТариф1\t" has two fields and is ignored.
				if (a.length == 3) {
					tariffSet.add(a[1]);
				}
			}

			// If loading fails, the error is shown and the previous plan list is kept. Matching
			// then runs against it, which gives 0 for every title if nothing was ever loaded.
			try {
				this.tariffPlanTitles = getContext().getWebService(TariffService.class, 0)
						.tariffPlanTitles();
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}

			tariffSet.forEach(a -> {
				// Matching uses case-sensitive `equals`. The first plan with an equal title wins,
				// and 0 marks an unmatched title.
				int to = this.tariffPlanTitles.stream().filter(t -> t.getTitle().equals(a)).findFirst()
						.map(t -> t.getId()).orElse(0);

				tariffMapDatas.add(new TariffMapData().setFrom(a).setTo(to));
			});
		}

		this.tariffMapTableModel.setData(tariffMapDatas);
	}

	@Override
	protected void initActions() {
		new BGActionRefresh((event) -> {
		});
	}

	@Override
	protected void doUtil() {
		JSONObject config = new JSONObject();
		config.put("deleteContractTariff", this.cleanContractTariff.isSelected());

		JSONArray tariffMap = new JSONArray();
		// Every mapping row is sent as {"from": title, "to": id}, including rows still mapped to
		// 0.
		for (TariffMapData tariffMapData : this.tariffMapTableModel.getRows()) {
			tariffMap.put(new JSONObject().put("from", tariffMapData.from).put("to", tariffMapData.getTo()));
		}
		config.put("tariffMap", tariffMap);

		try {
			String result = getLoaderService().doUtil(
				"ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderLinkContractToTariff", this.data.get(),
				config.toString());

			// The result area is updated only for non-empty output. Otherwise it keeps its
			// previous text.
			if (result != null && !result.isEmpty()) {
				importResult.setText(result);
			}
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}
	}

	/**
	 * The setters return `this`, so the scan can build a row in one chained expression.
	 */
	public class TariffMapData {
		private String from;
		private int to;

		public String getFrom() {
			return this.from;
		}

		public int getTo() {
			return this.to;
		}

		public TariffMapData setFrom(String from) {
			this.from = from;
			return this;
		}

		public TariffMapData setTo(int to) {
			this.to = to;
			return this;
		}
	}

	/**
	 * The editor shows the imported title read-only and lets the user choose the billing plan from
	 * a list.
	 */
	class TariffMapEditor extends BGEditorDialog<TariffMapData> {
		private JTextField from;
		private BGUList<IdTitle> to;

		public TariffMapEditor(String title, TariffMapData data) {
			super(title, data);

			this.from = new JTextField(30);
			this.to = new BGUList<>();
		}

		@Override
		public void doDialogPanel() {
			// The background read before `setEditable(false)` is set again afterwards, so the
			// read-only field keeps its original color.
			Color bgColor = this.from.getBackground();
			this.from.setHorizontalAlignment(SwingConstants.CENTER);
			this.from.setEditable(false);
			this.from.setBackground(bgColor);

			addFieldV("Тариф (импорт)", this.from);
			addFieldV("Тариф (биллинг)", BGSwingUtilites.wrapScrollPane(this.to, 500, 300));

			this.from.setText(this.data.getFrom());

			// Id 0 is put first as the "not selected" entry. This lets an unmatched row, or a
			// deliberate unmapping, be represented in the list.
			List<IdTitle> list = new ArrayList<>();
			list.add(new IdTitle(0, "=== не выбран ==="));
			list.addAll(tariffPlanTitles);
			this.to.setData(list);
			// Preselects the row's current plan id; a row mapped to 0 starts on the "not selected"
			// entry.
			this.to.setSelectedId(this.data.to, true);
		}

		@Override
		public boolean doApply() throws Exception {
			// No selection maps to 0. The row object is changed in place, so
			// `fireTableDataChanged()` is needed to make the table redraw the new title.
			this.data.setTo(this.to.optSelectedValue().map(a -> a.getId()).orElse(0));
			tariffMapTableModel.fireTableDataChanged();
			return true;
		}
	}

	class TariffMapTableModel extends BGTableModel<TariffMapData> {
		public TariffMapTableModel() {
			super(TariffMapTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Тариф (импорт)", 300, 400, -1, "from", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Тариф (BGBilling)", 300, 400, -1, "to", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(TariffMapData val, int column) throws Exception {
			String identifier = getIdentifier(column);
			if ("to".equals(identifier)) {
				// The stored id is turned back into a title for display. Id 0, or an id missing
				// from the last loaded plan list, shows "=== не выбран ===".
				return tariffPlanTitles.stream().filter(a -> a.getId() == val.getTo()).findFirst()
						.map(a -> a.getTitle()).orElse("=== не выбран ===");
			}

			return super.getValue(val, column);
		}
	}
}
