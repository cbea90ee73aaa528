/*
 * Builds a Swing panel for phone-number resources grouped by category. A category tree table sits
 * on the left, and a resource table sits on the right inside an editor that also holds a
 * subscription panel. Choosing a category fires "resource.refresh", which reloads the table for
 * that category id. Toolbar actions and the inner dialogs create, edit, delete and import
 * resources and categories through one lazily fetched PhoneResourceService, then run "refresh" to
 * rebuild the tree. The dialogs are inner classes, so they share the panel's models, service and
 * named actions.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import seltevo.billing.module.common.IntTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccount;
import ru.seltevo.bgbilling.modules.voice.common.service.VoiceAccountService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService;

public class PhoneResourcePanel extends BGUPanel
{
	/**
	 * Source of the resource table rows, loaded by "resource.refresh" with a categoryId parameter;
	 * its row ids are the resource ids that edit and delete send to the service.
	 */
	private BGDataSourceTableModel model = new BGDataSourceTableModel("PhoneResource");
	/**
	 * The selected row of this tree decides which resources load, which category new and imported
	 * resources go into, and which category becomes the parent of a new one.
	 */
	private PhoneCategoryTableModel treeModel = new PhoneCategoryTableModel();
	/**
	 * Cached port; read it only through getPhoneResourceService so that it is fetched before use.
	 */
	private PhoneResourceService resourceService;

	public PhoneResourcePanel(ClientContext ctx)
	{
		super(new BorderLayout(), ctx);
	}

	/**
	 * Builds the layout and wiring; the toolbar actions must exist before handleEdit and
	 * buildPopupMenu attach to the table, and the tree listener is added last.
	 */
	@Override
	protected void jbInit() throws Exception
	{
		JPanel panel = new JPanel(new GridBagLayout());
		// This name matches the "table" name given to the BGEditor below.
		panel.setName("table");
		BGDialogToolBar toolBar = new BGDialogToolBar();
		BGUTable table = new BGUTable(model);

		// Фомируем основной контент
		panel.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		panel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

		// Наполняем toolbar
		initToolBar(toolBar);
		// Called after initToolBar has added every action, so it acts on the full toolbar.
		toolBar.compact();

		// Вызов редактирования ресурса из таблицы
		BGSwingUtilites.handleEdit("resource", table, this);

		// Панель с табами
		BGEditor mainEditor = new BGEditor("table");
		// The resource table panel is added as the editor's first form and the subscription panel
		// as its second.
		mainEditor.addForm(panel);
		mainEditor.addForm(new PhoneResourceSubscriptionPanel());

		// Формируем popup menu
		BGSwingUtilites.buildPopupMenu(table, mainEditor, "phoneResource");

		// Левое дерево категорий
		BGUTreeTable treeTable = new BGUTreeTable(treeModel);
		// The category tree, wrapped in a titled border, becomes the left side of the split and
		// the editor becomes the right side, filling the panel centre.
		add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, BGSwingUtilites.wrapBorder(new JScrollPane(treeTable),
				"Категории"), mainEditor, 400), BorderLayout.CENTER);

		// Добавляем обработчик смены выделенной категории
		treeTable.getSelectionModel().addListSelectionListener(e -> {
			// Skips intermediate events while the selection is still changing, so one selection
			// change loads the resources once.
			if (!e.getValueIsAdjusting()) {
				performAction("resource.refresh");
			}
		});
	}

	/**
	 * The first call asks the client context for the port and stores it, and later calls reuse the
	 * stored instance.
	 */
	private PhoneResourceService getPhoneResourceService()
	{
		if (resourceService == null) {
			resourceService = getContext().getPort(PhoneResourceService.class);
		}
		return resourceService;
	}

	private void initToolBar(BGDialogToolBar toolBar)
	{
		// Runs only when a category with a positive id is selected and does nothing otherwise. The
		// Id starts at 0 to mark a new resource, and the dialog writes the saved id into that same
		// object, so the table selects the new row after refresh.
		Action resourceNew = new DefaultAction("resource.new", "Добавить ресурс", ClientUtils.getIcon("item_add")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				PhoneCategory category = treeModel.getSelectedRow();
				if (category != null && category.getId() > 0) {
					Id phoneResourceId = new Id().setId(0);
					new PhoneResourceDialog("Новый ресурс", phoneResourceId, category.getId()).open();
					performAction("refresh");
					model.setSelectedRow(phoneResourceId.getId());
				}
			}
		};

		// Passes -1 as the category because the dialog takes the category from the loaded resource
		// when it edits.
		Action resourceEdit = new DefaultAction("resource.edit", "Редактировать ресурс", ClientUtils
				.getIcon("item_edit")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				Id phoneResourceId = model.getSelectRow(Id.class);
				if (phoneResourceId != null) {
					new PhoneResourceDialog("Редактирование ресурса", phoneResourceId, -1).open();
					performAction("refresh");
					model.setSelectedRow(phoneResourceId.getId());
				}
			}
		};

		// With one row selected, the confirmation shows its "range" value, or "???" if the row
		// lacks it. With several rows it shows the count, deletes them one by one and refreshes
		// once at the end. An exception from a delete stops the loop and skips the refresh.
		Action resourceDelete = new DefaultAction("resource.delete", "Удалить ресурс", ClientUtils
				.getIcon("item_delete")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				List<BGUTableRowData> phoneResources = model.getSelectedRows();
				if (!phoneResources.isEmpty()) {
					if (phoneResources.size() == 1) {
						BGUTableRowData phoneResource = phoneResources.get(0);
						if (BGSwingUtilites.confirmDelete("ресурс номера", phoneResource.optValue("range").orElse(
								"???"))) {
							getPhoneResourceService().phoneResourceDelete(phoneResource.<Integer>getId());
							performAction("refresh");
						}
					} else if (BGSwingUtilites.confirmDelete("выделенные ресурсы в количестве -> ", phoneResources
							.size())) {
						for (BGUTableRowData phoneResource : phoneResources) {
							getPhoneResourceService().phoneResourceDelete(phoneResource.<Integer>getId());
						}
						performAction("refresh");
					}
				}
			}
		};

		// Unlike "resource.new", shows an error when no category with a positive id is selected.
		// Only the category id is set on the PhoneResource handed to the import dialog.
		Action resourceImport = new DefaultAction("resource.import", "Импортировать ресурсы", ClientUtils
				.getIcon("import")) {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				PhoneCategory phoneCategory = treeModel.getSelectedRow();
				if (phoneCategory != null && phoneCategory.getId() > 0) {
					PhoneResource phoneResource = new PhoneResource();
					phoneResource.setCategoryId(phoneCategory.getId());
					new PhoneResourceImportDialog("Импорт ресурсов", phoneResource).open();
					performAction("refresh");
				} else {
					ClientUtils.showErrorMessageDialog("Выберите категорию");
				}
			}
		};

		toolBar.add(resourceNew);
		toolBar.add(resourceEdit);
		toolBar.add(resourceDelete);
		toolBar.addSeparator();
		toolBar.add(resourceImport);
	}

	/**
	 * None of these actions is kept in a field; the panel reaches them by name, for example
	 * performAction("resource.refresh").
	 */
	@Override
	protected void initActions()
	{
		// Обновить дерево категорий
		new BGActionRefresh(e -> {
			// The current selection is read before setData replaces the tree so it can be restored
			// on the rebuilt data.
			PhoneCategory category = treeModel.getSelectedRow();
			treeModel.setData(getPhoneResourceService().phoneCategoryRoot());
			treeModel.setSelectedRow(category);
		});

		// Обновить таблицу ресурсов
		new DefaultAction("resource.refresh", "Обновить") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				PhoneCategory category = treeModel.getSelectedRow();
				// Sends "-1" as the categoryId when no category is selected.
				BGUTableParams tableParams = new BGUTableParams().addParam("categoryId", category != null ? String
						.valueOf(category.getId()) : "-1");
				model.loadData(getContext(), tableParams);
			}
		};

		// Открыть договор
		new MenuAction("phoneResourceSubscription.contract", "Договор") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				// The event source is expected to be the subscription. The voice account is looked
				// up by its subscriber id, and the contract opens only when that lookup returns an
				// account.
				PhoneResourceSubscription subscription = (PhoneResourceSubscription) e.getSource();
				if (subscription != null) {
					VoiceAccount account = getContext().getPort(VoiceAccountService.class)
							.voiceAccountGet(subscription.getSubscriberId());
					if (account != null) {
						ClientUtils.openContract(account.getContractId());
					}
				}
			}
		};

		// Добавить категорию
		new BGActionNew(e -> {
			// The parent id is set only when a category is selected.
			PhoneCategory phoneCategory = new PhoneCategory();

			// Текущая категория является родительской для создаваемой
			PhoneCategory category = treeModel.getSelectedRow();
			if (category != null) {
				phoneCategory.setParentId(category.getId());
			}

			new PhoneCategoryResourceDialog("Новая категория", phoneCategory).open();
		});

		// Редактировать категорию
		new BGActionEdit(e -> {
			// The dialog works on the selected PhoneCategory object itself, and its doApply writes
			// the new title into it before saving.
			PhoneCategory phoneCategory = treeModel.getSelectedRow();
			if (phoneCategory == null) {
				ClientUtils.showErrorMessageDialog("Выберите категорию для редактирования");
				return;
			}

			new PhoneCategoryResourceDialog("Редактор категории", phoneCategory).open();
		});

		// Удалить категорию
		new BGActionDelete(e -> {
			PhoneCategory phoneCategory = treeModel.getSelectedRow();
			// Does nothing without a selection, and deletes by id only after the user confirms.
			if (phoneCategory != null && BGSwingUtilites.confirmDelete("категорию", phoneCategory)) {
				getPhoneResourceService().phoneCategoryDelete(phoneCategory.getId());
				performAction("refresh");
			}
		});
	}

	// Диалоговое окно редактирования ресурса
	class PhoneResourceDialog extends BGEditorDialog<Id>
	{
		/**
		 * Holds -1 when editing and is replaced in doDialogPanel by the loaded resource's
		 * category, so doApply always sends a real category for existing resources.
		 */
		private int categoryId;
		private IntTextField phoneFrom = new IntTextField(20);
		private IntTextField phoneTo = new IntTextField(20);
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB(false);
		private JTextArea comment = new JTextArea();

		public PhoneResourceDialog(String title, Id data, int categoryId)
		{
			super(title, data);
			this.categoryId = categoryId;
		}

		@Override
		public void doDialogPanel()
		{
			JTabbedPane tabbedPane = new JTabbedPane();

			// Вкладка с диапазоном и периодом
			tabbedPane.add(getDataPanel(), "Диапазон, период");

			// Вкладка с комментарием
			tabbedPane.add(getCommentPanel(), "Комментарий");

			panel.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			// Loads the resource by the dialog's id. When nothing comes back, the form is filled
			// from a fresh PhoneResource bound to the constructor's category.
			tryCall(() -> {
				// Получаем данные
				PhoneResource phoneResource = getPhoneResourceService().phoneResourceGet(data.getId());
				if (phoneResource == null) {
					// Новый ресурс, инициализируем
					phoneResource = new PhoneResource().setCategoryId(categoryId);
				} else {
					categoryId = phoneResource.getCategoryId();
				}

				// Заполняем компоненты
				phoneFrom.setText(String.valueOf(phoneResource.getPhoneFrom()));
				phoneTo.setText(String.valueOf(phoneResource.getPhoneTo()));
				// The loaded start and end dates go into the period control as one Period.
				period.setPeriod(new Period(phoneResource.getDateFrom(), phoneResource.getDateTo()));
				comment.setText(phoneResource.getComment());
			});
		}

		private JPanel getDataPanel()
		{
			Component[][] components = new Component[][]{
					{
							new JLabel("Начало диапазона:"), phoneFrom
					},
					{
							new JLabel("Конец диапазона:"), phoneTo
					},
					{
							new JLabel("Период:"), period
					}};

			int gridy = 0;
			JPanel panel = new JPanel(new GridBagLayout());
			gridy = ClientUtils.addComponentToPanel(panel, gridy, components, true);

			return panel;
		}

		private JPanel getCommentPanel()
		{
			comment.setMargin(new Insets(3, 3, 3, 3));

			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			return panel;
		}

		/**
		 * Accepts only texts of one or more ASCII digits: "495123" passes, while "", "+7" and "495
		 * 123" fail with an error and keep the dialog open. The resource is then rebuilt from the
		 * fields under the dialog's id, and the id returned by phoneResourceUpdate is written back
		 * into data so that the caller can select the saved row.
		 */
		@Override
		public boolean doApply() throws Exception
		{
			if (!phoneFrom.getText().matches("^[0-9]+$")) {
				ClientUtils.showErrorMessageDialog("Ошибка при заполнении начала диапазона");
				return false;
			}

			if (!phoneTo.getText().matches("^[0-9]+$")) {
				ClientUtils.showErrorMessageDialog("Ошибка при заполнении конца диапазона");
				return false;
			}

			// Собираем ресурс
			PhoneResource phoneResource = new PhoneResource(data.getId()).setCategoryId(categoryId)
					.setPhoneFrom(Utils.parseLong(phoneFrom.getText())).setPhoneTo(Utils.parseLong(phoneTo.getText()))
					.setDateFrom(period.getPeriod().getDateFrom()).setDateTo(period.getPeriod().getDateTo())
					.setComment(comment.getText());

			// Сохраняем
			data.setId(getPhoneResourceService().phoneResourceUpdate(phoneResource));

			return true;
		}
	}

	// Диалоговое окно редактирования категории
	class PhoneCategoryResourceDialog extends BGEditorDialog<PhoneCategory>
	{
		/**
		 * The category name input; it shares its name with the constructor's title parameter,
		 * which is the window title.
		 */
		private BGTextField title = new BGTextField();

		public PhoneCategoryResourceDialog(String title, PhoneCategory data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			// Поле названия категории
			panel.add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
			panel.add(title, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			// The field is prefilled from the category, which is empty for a new one.
			title.setText(data.getTitle());
		}

		@Override
		public boolean doApply() throws Exception
		{
			// Проверка ввода названия
			if (Utils.isEmptyString(title.getText())) {
				ClientUtils.showErrorMessageDialog("Введите название категории");
				return false;
			}

			// Переносим название в категорию
			data.setTitle(title.getText());

			// Сохраняем категорию
			int id = getPhoneResourceService().phoneCategoryUpdate(data);

			// Rebuilds the tree first and then selects the returned id, so a new or renamed
			// category ends up selected.
			performAction("refresh");
			treeModel.setSelectedRow(id);

			return true;
		}
	}

	// Диалоговое окно импорта ресурсов
	class PhoneResourceImportDialog extends BGEditorDialog<PhoneResource>
	{
		/**
		 * Raw import text that goes unchanged to phoneResourceImport.
		 */
		private JTextArea importData = new JTextArea(15, 50);

		public PhoneResourceImportDialog(String title, PhoneResource data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			Insets insets = new Insets(3, 3, 3, 3);
			importData.setMargin(insets);

			JTextArea help = new JTextArea(15, 50);
			help.setMargin(insets);
			help.setEditable(false);
			// Help text only; this dialog does not check the entered data against these formats.
			help.setText("Поддерживаемые форматы:\n" +
					"\n" +
					"  <from><TAB><to>\n" +
					"\n" +
					"  <from><TAB><to><TAB><dateFrom><TAB><dateTo>\n" +
					"\n" +
					"  <from><TAB><to><TAB><dateFrom><TAB><dateTo><TAB><comment>\n" +
					"\n" +
					"\n" +
					"<dateFrom> и <dateTo> в формате dd.MM.yyyy");

			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.add(new JScrollPane(importData), "Данные");
			tabbedPane.add(new JScrollPane(help), "Помощь");

			panel.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}

		@Override
		public boolean doApply() throws Exception
		{
			// Only a completely empty text is rejected, so whitespace-only input is still sent.
			if (importData.getText().isEmpty()) {
				ClientUtils.showErrorMessageDialog("Введите данные...");
				return false;
			}

			// Imports into the category that was set on data by the "resource.import" action.
			getPhoneResourceService().phoneResourceImport(data.getCategoryId(), importData.getText());

			return true;
		}
	}

	// Модель данных с ресурсами номеров
	class PhoneResourceTableModel extends BGTableModel<PhoneResource>
	{
		public PhoneResourceTableModel()
		{
			super(PhoneResourceTableModel.class.getName());
		}

		/**
		 * The "use" and "comment" columns take their values from the base getValue, and
		 * addColumnId adds the id column.
		 */
		@Override
		protected void initColumns()
		{
			addColumn("Диапазон", 300, 300, 300, "range", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Период", 200, 200, 200, "period", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Свободно/Занято/Всего", 200, 200, 200, "use", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumnId();
		}

		@Override
		public Object getValue(PhoneResource val, int column) throws Exception
		{
			Object value;
			// The range column joins the two bounds with a dash, so 100 and 199 give "100-199".
			// The period column is formatted by TimeUtils from the two dates.
			switch (getIdentifier(column))
			{
				case "range":
					value = val.getPhoneFrom() + "-" + val.getPhoneTo();
					break;
				case "period":
					value = TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());
					break;
				default:
					value = super.getValue(val, column);
			}

			return value;
		}
	}

	// Модель данных с категориями
	class PhoneCategoryTableModel extends BGTreeTableModel<PhoneCategory>
	{
		public PhoneCategoryTableModel()
		{
			super(PhoneCategoryTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			// The tree shows only the category title, plus the id column from addColumnId.
			addColumn("Название", PhoneCategory.class, -1, 300, -1, "title", false);
			addColumnId();
		}
	}
}
