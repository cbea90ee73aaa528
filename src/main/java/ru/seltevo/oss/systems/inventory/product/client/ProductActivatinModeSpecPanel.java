/*
 * Lists product-specification activation modes in a table and edits them in a dialog, with every
 * read and write going through the ProductService web service. The refresh action loads the "tv"
 * module list into bgModules and then the rows into the table model. The model's getValue reads
 * bgModules to show module titles, so refresh has to run before those cells are drawn. The new,
 * edit and delete actions work on the single selected row. The dialog writes its form values back
 * into its bean, saves it, and for a new record appends it to the model rows, while showing a live
 * preview of the period the chosen settings would cover.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

public class ProductActivatinModeSpecPanel extends BGUPanel {

	/**
	 * Module list used only by the table's module column; it stays null until the refresh action
	 * has run.
	 */
	private List<BGModule> bgModules = null;
	/**
	 * Shared by the table, the actions and the editor dialog, which adds new rows to it and fires
	 * its change events.
	 */
	private ProductSpecActivationModeTableModel model = new ProductSpecActivationModeTableModel();
	public ProductActivatinModeSpecPanel() {
		super(new GridBagLayout());
	}

	@Override
	protected void jbInit() throws Exception {

		BGUTable table = new BGUTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		BGSwingUtilites.handleEdit(table, this);

		add(new JScrollPane(table),
				new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

		// On each "edit" property change, sets the table's enabled flag to the event's old value,
		// via a reflective EventHandler.
		addPropertyChangeListener("edit",
				EventHandler.create(PropertyChangeListener.class, table, "enabled", "oldValue"));
	}

	@Override
	protected void initActions() {

		// Modules are loaded before rows, so by the time setData makes the table redraw, getValue
		// can resolve module ids.
		new BGActionRefresh(e -> {
			bgModules = getContext().getWebService(ModuleService.class, 0).moduleByNameList("tv");
			model.setData(getContext().getWebService(ProductService.class, 0).productSpecActivationModeList());
		});

		new DefaultAction("new", "Добавить режим") {
			public void actionPerformedImpl(ActionEvent e) throws BGException {
				// The new bean starts with dateFrom set to now, and newMode true makes doApply
				// append it to the table once saved.
				new EditorDialog("Новый режим",	ProductSpecActivationMode
						.builder()
						.setDateFrom(new Date())
						.build(), true)
					.open();
			}

            // Ignores the requested state and keeps the action enabled, whatever the selection is.
            @Override
            public void setEnabled(boolean newValue) {
                super.setEnabled(true);
            }
        };

        new DefaultAction("edit", "Редактировать режим") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // Null when no row is selected, in which case the action does nothing.
                ProductSpecActivationMode mode = model.getSelectedRow();
                if (mode == null) {
                    return;
                }
                // The selected row bean itself is passed as the dialog data, with newMode false so
                // doApply does not add a second row.
                new EditorDialog(
                		"Редактировать режим",
						mode,
						false)
						.open();
            }

            @Override
            public void setEnabled(boolean newValue) {
                super.setEnabled(true);
            }
        };

        new DefaultAction("delete", "Удалить режим") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ProductSpecActivationMode mode = model.getSelectedRow();
                if (mode == null) {
                    return;
                }
                if (ClientUtils.confirmDelete(mode.getGuiTitle())) {
                    // The server delete runs before the local removal, so if the call throws, the
                    // row stays in the table.
                    getContext().getWebService(ProductService.class, 0)
                    	.productSpecActivationModeDelete(mode.getId());
                    model.getRows().remove(mode);
                    // A direct change to the row list does not notify the table, so the event is
                    // fired by hand.
                    model.fireTableDataChanged();
                }
            }

            @Override
            public void setEnabled(boolean newValue) {
                super.setEnabled(true);
            }
        };
	}

	private class ProductSpecActivationModeTableModel extends BGTableModel<ProductSpecActivationMode> {

		public ProductSpecActivationModeTableModel() {
			super(ProductSpecActivationModeTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			// The identifiers given here ("moduleId", "deak", "reak") are the keys getValue
			// switches on; the others fall through to the base class.
			addColumnId();
			addColumn("Модуль", 180, 180, 180, "moduleId", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Название", 100, 150, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Деактивация", 300, 300, 300, "deak", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Реактивация", 150, 150, 150, "reak", false, HorizontalAlignmentTableCellRenderer.CENTER());
		}
		
		@Override
		public Object getValue(ProductSpecActivationMode productSpecActivationMode, int column) throws Exception {
			String identifier = getIdentifier(column);
			if ("moduleId".equals(identifier)) {
				// Picks the first loaded module whose id equals the row's moduleId; if none
				// matches, including id 0, the fallback title is shown.
				return bgModules.stream()
						.filter(a->productSpecActivationMode.getModuleId() == a.getId())
						.map(a->a.getGuiTitle())
						.findFirst()
						.orElse("любой");
			}
			if ("deak".equals(identifier))	{
				// Deactivation text is shown only for unlimited modes (period amount 0); a limited
				// mode shows an empty cell.
				if (productSpecActivationMode.getPeriodAmount() == 0) {
					// Maps the same codes as the dialog's deactivationModes list. A code outside
					// 0, 2, 3, 4, 5 and 10 yields a null cell.
					switch (productSpecActivationMode.getDeactivationMode()) {
						case 0:
							return "моментально";
						case 10:
							return "до конца оплаченного периода";
						case 3:
							return "до конца дня";
						case 5:
							return "до конца месяца";
						case 4:
							return "до конца недели";
						case 2:
							return "до конца часа";
					}
					return null;
				}
				else {
					return "";
				}
			}
			if ("reak".equals(identifier))	{
				if (productSpecActivationMode.getPeriodAmount() == 0) {
					// Only codes 0 and 1 have text; any other code yields null, and a limited mode
					// again shows an empty cell.
					switch (productSpecActivationMode.getReactivationMode()) {
						case 0:
							return "запрещена";
						case 1:
							return "разрешена";
					}
					return null;
				}
				else {
					return "";
				}
			}
			return super.getValue(productSpecActivationMode, column);
		}
		
	}

	private class EditorDialog extends BGEditorDialog<ProductSpecActivationMode> {

		/**
		 * Decides in doApply whether the saved bean is appended to the table rows.
		 */
		private boolean newMode = false;

		private ButtonGroup buttonGroup = new ButtonGroup();
		private BGTextField title = new BGTextField(40);
		/**
		 * Read-only preview of the computed period, refilled by setCalculatePeriod.
		 */
		private BGTextField calculatePeriod = new BGTextField(40);
		/**
		 * Number of period units; it is used only when limitedDuration is selected.
		 */
		private IntTextField periodColTF = new IntTextField(5);
		private JRadioButton unlimitedDuration = new JRadioButton("бессрочно");
		private JRadioButton limitedDuration = new JRadioButton("на");
		private BGUComboBox<IdTitle> module = new BGUComboBox<IdTitle>();
		private BGUComboBox<IdTitle> periodModeField = new BGUComboBox<IdTitle>();
		private BGUComboBox<IdTitle> periodModeBegin = new BGUComboBox<IdTitle>();
		private BGUComboBox<IdTitle> periodModeEnd = new BGUComboBox<IdTitle>();
		private BGUComboBox<IdTitle> deactivationModeCB = new BGUComboBox<IdTitle>();
		private BGUComboBox<IdTitle> reactivationModeCB = new BGUComboBox<IdTitle>();

		private List<IdTitle> moduleData = new ArrayList<IdTitle>();
		/**
		 * Array order sets the combo order, so code 10 is listed first even though its id is the
		 * largest.
		 */
		private IdTitle[] deactivationModes = {
				new IdTitle(10, "до конца оплаченного периода"),
				new IdTitle(0, "моментально"),
				new IdTitle(2, "до конца часа"),
				new IdTitle(3, "до конца дня"),
				new IdTitle(4, "до конца недели"),
				new IdTitle(5, "до конца месяца")
		};

		private IdTitle[] reactivationModes = {
				new IdTitle(0, "запрещена"),
				new IdTitle(1, "разрешена")
		};

		// period mode is stored as modeField + modeBegin * 10 + modeEnd * 100
		private IdTitle[] periodModeFields = {
				new IdTitle(1, "минут"),
				new IdTitle(2, "часов"),
				new IdTitle(3, "дней"),
				new IdTitle(4, "недель"),
				new IdTitle(5, "месяцев")
		};

		/**
		 * Begin ids 1, 3 and 4 feed the tens digit of the stored period mode and the first switch
		 * in setCalculatePeriod.
		 */
		private IdTitle[] periodModeBegins = {
				new IdTitle(1, "с текущего момента"),
				new IdTitle(3, "со следующего(ей)"),
				new IdTitle(4, "со следующего часа")
		};

		/**
		 * End id 2 turns on rounding of the period end in setCalculatePeriod; id 1 keeps the exact
		 * end.
		 */
		private IdTitle[] periodModeEnds = {
				new IdTitle(1, "ровно"),
				new IdTitle(2, "округленно")
		};

		public EditorDialog(String title, ProductSpecActivationMode data, boolean newMode) {
			super(title, data);
			this.newMode = newMode;
		}

		@Override
		public void doDialogPanel() {
			// The shared ButtonGroup makes the limited and unlimited radio buttons exclusive.
			buttonGroup.add(limitedDuration);
			buttonGroup.add(unlimitedDuration);
			calculatePeriod.setHorizontalAlignment(SwingConstants.CENTER);
			calculatePeriod.setEnabled(false);

			panel.add(new JLabel("Модуль"), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(module, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Название"), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Активация"), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(getDurationBeginPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(getDurationPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(getDurationEndPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
					1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Расчетный период"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(calculatePeriod,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Деактивация"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(deactivationModeCB,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Реактивация"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(reactivationModeCB,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 10, 0), 0, 0));

			// Combos get their items before the listeners are attached, so filling them does not
			// trigger previews on empty selections.
			deactivationModeCB.setData(Arrays.asList(deactivationModes));
			reactivationModeCB.setData(Arrays.asList(reactivationModes));
			periodModeField.setData(Arrays.asList(periodModeFields));
			periodModeBegin.setData(Arrays.asList(periodModeBegins));
			periodModeEnd.setData(Arrays.asList(periodModeEnds));

			// Every control that affects the period recomputes the preview; periodColTF is covered
			// by the document listener below.
			periodModeField.addItemListener(e -> setCalculatePeriod());
			periodModeBegin.addItemListener(e -> setCalculatePeriod());
			periodModeEnd.addItemListener(e -> setCalculatePeriod());
			limitedDuration.addActionListener(e -> setCalculatePeriod());
			unlimitedDuration.addActionListener(e -> setCalculatePeriod());
			periodColTF.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					setCalculatePeriod();
				}
				public void insertUpdate(DocumentEvent e) {
					setCalculatePeriod();
				}
				public void changedUpdate(DocumentEvent e) {
					setCalculatePeriod();
				}
			});

            // If loading modules fails, an error dialog is shown and the combo keeps only the
            // "any" entry with id 0, or nothing if setData was not reached.
            try {
            	moduleData.clear();
            	moduleData.add(new IdTitle(0, "любой"));
            	moduleData.addAll(
					getContext()
						.getWebService(ModuleService.class, 0).moduleByNameList("tv").stream()
						.map(IdTitle::toIdTitle)
						.toList()
				);
				module.setData(moduleData);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            // Selects the module whose id matches the bean, falling back to the first entry, the
            // id-0 "any" item.
            module.setSelectedItem(moduleData.stream()
            		.filter(a->a.getId() == data.getModuleId())
            		.findFirst()
            		.orElse(moduleData.get(0)));

            // Splits the stored period mode into three ints used in field, begin, end order,
            // matching the encoding in doApply (233 gives 3, 3, 2).
            int[] modeValue = ProductSpecActivationMode.mode(data.getPeriodMode());
			periodModeField.setSelectedItem(modeValue[0]);
			periodModeBegin.setSelectedItem(modeValue[1]);
			periodModeEnd.setSelectedItem(modeValue[2]);
			(data.getPeriodAmount() > 0 ? limitedDuration : unlimitedDuration).setSelected(true);
			this.title.setText(data.getTitle());
			deactivationModeCB.setSelectedItem(data.getDeactivationMode());
			reactivationModeCB.setSelectedItem(data.getReactivationMode());
			periodColTF.setText(String.valueOf(data.getPeriodAmount()));
			// Called explicitly so the preview reflects the loaded values even if no listener
			// fired.
			setCalculatePeriod();
		}

		private JPanel getDurationBeginPanel() {
			JPanel panel = new JPanel(new GridBagLayout());

			panel.add(new JLabel("Начало"),
					new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
							1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(periodModeBegin,
					new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
							1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));

			return panel;
		}

		private JPanel getDurationPanel() {
			JPanel panel = new JPanel(new GridBagLayout());

			panel.add(limitedDuration, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(periodColTF, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(periodModeField,
					new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
							1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
			panel.add(periodModeEnd,
					new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
							1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));

			return panel;
		}

		private JPanel getDurationEndPanel() {
			JPanel panel = new JPanel(new GridBagLayout());

			panel.add(unlimitedDuration,
					new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));

			return panel;
		}

		@Override
		public boolean doApply() throws Exception {

			// All three combos must have a selection here; getId is called on each without a null
			// check.
			int modeField = periodModeField.getSelectedItem().getId();
			int modeBegin = periodModeBegin.getSelectedItem().getId();
			int modeEnd = periodModeEnd.getSelectedItem().getId();

			data.setModuleId(module.getSelectedItem().getId());
			data.setTitle(title.getText());
			data.setDeactivationMode(deactivationModeCB.getSelectedItem().getId());
			data.setReactivationMode(reactivationModeCB.getSelectedItem().getId());
			// Encodes the three choices in decimal digits: days (3), from next (3), rounded (2)
			// gives 3 + 30 + 200 = 233.
			data.setPeriodMode(modeField + modeBegin * 10 + modeEnd * 100);
			// Unlimited duration is saved as amount 0, which is also what the table checks to show
			// deactivation and reactivation text.
			data.setPeriodAmount(limitedDuration.isSelected() ? Utils.parseInt(periodColTF.getText()) : 0);
			// The id returned by the update call is written back, so a new bean gets its server id
			// before it is appended.
			data.setId(getContext().getWebService(ProductService.class, 0)
					.productSpecActivationModeUpdate(data));
			if (newMode) {
				model.getRows().add(data);
			}
			model.fireTableDataChanged();
			return true;
		}

		/**
		 * Builds a preview of the period starting now with the current form values: it shifts the
		 * start by the begin mode, adds the amount in the chosen unit, optionally rounds the end
		 * down and subtracts one second.
		 */
		private void setCalculatePeriod() {
			LocalDateTime from = LocalDateTime.now();
			LocalDateTime to = null;

			// Begin 1 leaves the start at the current moment. Begin 3 moves it to the start of the
			// next unit of the chosen field, and begin 4 moves it to the next whole hour.
			switch (periodModeBegin.getSelectedItem().getId()) {
				case 3: {
					switch (periodModeField.getSelectedItem().getId()) {
						case 1: {
							from = from.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
							break;
						}
						case 2: {
							from = from.truncatedTo(ChronoUnit.HOURS).plusHours(1);
							break;
						}
						case 3: {
							from = from.truncatedTo(ChronoUnit.DAYS).plusDays(1);
							break;
						}
						// For a Wednesday (day-of-week 3, counting Monday as 1), this goes back
						// three days to the previous Sunday at midnight and then forward one week.
						case 4: {
							from = from.truncatedTo(ChronoUnit.DAYS)
									.minusDays(from.getDayOfWeek().getLong(ChronoField.DAY_OF_WEEK))
									.plusWeeks(1);
							break;
						}
						// Goes back to the first of the current month at midnight, then forward
						// one month; at 10.03 14:25 the start becomes 01.04 00:00:00.
						case 5: {
							from = from.truncatedTo(ChronoUnit.DAYS)
									.minusDays(from.getDayOfMonth() - 1)
									.plusMonths(1);
							break;
						}
					}
					break;
				}
				case 4: {
					from = from.truncatedTo(ChronoUnit.HOURS).plusHours(1);
					break;
				}
			}

			if (limitedDuration.isSelected()) {
				to = from;
				// The amount is read from the text field on every call, so the preview follows
				// typing.
				int periodAmount = Utils.parseInt(periodColTF.getText());
				switch (periodModeField.getSelectedItem().getId()) {
					case 1: {
						to = to.plusMinutes(periodAmount);
						break;
					}
					case 2: {
						to = to.plusHours(periodAmount);
						break;
					}
					case 3: {
						to = to.plusDays(periodAmount);
						break;
					}
					case 4: {
						to = to.plusWeeks(periodAmount);
						break;
					}
					case 5: {
						to = to.plusMonths(periodAmount);
						break;
					}
				}
				// With end mode 2, the end is cut down to a unit boundary. Nanoseconds are dropped
				// first so that the one-second step below lands on a whole second.
				if (periodModeEnd.getSelectedItem().getId() == 2) {
					to = to.truncatedTo(ChronoUnit.SECONDS);
					switch (periodModeField.getSelectedItem().getId()) {
						case 1: {
							to = to.truncatedTo(ChronoUnit.MINUTES);
							break;
						}
						case 2: {
							to = to.truncatedTo(ChronoUnit.HOURS);
							break;
						}
						case 3: {
							// Cuts to the start of the day; to.getHour() is read from the value
							// before truncation. From 10.03 14:25:37 plus 2 days, 12.03 14:25:37
							// becomes 12.03 00:00:00.
							to = to.truncatedTo(ChronoUnit.MINUTES)
									.truncatedTo(ChronoUnit.HOURS)
									.minusHours(to.getHour());
							break;
						}
						case 4: {
							// Goes to midnight and then back by the day-of-week number, landing on
							// the Sunday before the end day.
							to = to.truncatedTo(ChronoUnit.MINUTES)
									.truncatedTo(ChronoUnit.HOURS)
									.minusHours(to.getHour())
									.minusDays(to.getDayOfWeek().getLong(ChronoField.DAY_OF_WEEK));
							break;
						}
						case 5: {
							// Goes to midnight and then back by the day-of-month number, landing
							// on the last day of the previous month.
							to = to.truncatedTo(ChronoUnit.MINUTES)
									.truncatedTo(ChronoUnit.HOURS)
									.minusHours(to.getHour())
									.minusDays(to.getDayOfMonth());
							break;
						}
					}
				}
				// The one-second step makes the end inclusive. With exact end, 12.03 14:25:37
				// shows as 14:25:36; with rounding, 12.03 00:00:00 shows as 11.03 23:59:59.
				to = to.minusSeconds(1);
			}
			// A null end, meaning unlimited duration, is shown with a fixed word instead of a
			// date.
			StringBuffer buf = new StringBuffer()
					.append(from == null ? "?" : TimeUtils.format(from, "dd.MM.yyyy HH:mm:ss"))
					.append(" - ")
					.append(to == null ? "бесрочно" : TimeUtils.format(to, "dd.MM.yyyy HH:mm:ss"));
			calculatePeriod.setText(buf.toString());
		}
	}
}
