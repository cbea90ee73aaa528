/*
 * Lists the ranges of the range group that is currently selected in the owning
 * ServiceConfigRangeMap table, and lets the user edit, delete, import and export them. The panel
 * has a search row, a table and a hidden BGEditor that holds three forms: one item, import and
 * export. setData reads the selected group, stores its id in currentMapId, loads its items through
 * rangeMapService and fills the model. Every form sends currentMapId to the service, so setData
 * must run before any form acts. After a form's "ok", the editor's listener calls setData again to
 * reload the table.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.IntTextField;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

class RangeMapTreeEditor extends BGUPanel {
	/**
	 * The service port, set by ServiceConfigRangeMap.init and shared by all three nested forms.
	 */
	RangeMapService rangeMapService;
	/**
	 * Read only by setData, which takes the selected RangeMap from its table model.
	 */
	private final ServiceConfigRangeMap serviceConfigRangeMap;
	/**
	 * Form for one range item. BGActionNew and BGActionEdit fill its fields and open it. Its "ok"
	 * action sends the fields to the service as a new item built from scratch.
	 */
	class RangeMapTreeItemEditor extends BGUPanel {
		/**
		 * 0 marks a new item, as set by BGActionNew. Otherwise it holds the id that BGActionEdit
		 * copied from the selected row, and "ok" sends it as the item id.
		 */
		private int currentId;

		private BGTextField rangeFrom = new BGTextField();
		private BGTextField rangeTo = new BGTextField();
		private BGControlPanelPeriodNoB periodNoB = new BGControlPanelPeriodNoB();
		private BGTextField title = new BGTextField();

		public RangeMapTreeItemEditor() {
			super(new GridBagLayout());
			setName("itemEdiitor");
		}

		@Override
		protected void jbInit() {
			rangeFrom.setHorizontalAlignment(JTextField.CENTER);
			rangeTo.setHorizontalAlignment(JTextField.CENTER);
	
			add(new JLabel("Диапазон:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
			add(rangeFrom, new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
			add(new JLabel("-"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
			add(rangeTo, new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 0, 0));
	
			add(new JLabel("Период:"), new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
			add(periodNoB, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			
			add(new JLabel("Название:"), new GridBagConstraints( 0, 1, 1, 1, 0, 0
				, GridBagConstraints.WEST, GridBagConstraints.NONE
				, new Insets( 3, 3, 3, 0 ), 0, 0 ) );

			add(title, new GridBagConstraints(1, 1, 5, 1, 1, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
				, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		}

		@Override
		protected void initActions() {
			// Clears every field and resets currentId to 0, so a following "ok" sends id 0
			// together with empty dates.
			new BGActionNew( e -> {
				currentId = 0;
				rangeFrom.setEditable(true);
				rangeFrom.setText("");
				rangeTo.setEditable(true);
				rangeTo.setText("");
				periodNoB.setDateString1("");
				periodNoB.setDateString2("");
				title.setText("");
				performActionOpen();
			} );
			// Does nothing when no row is selected. The item's dates are converted to Calendar
			// values because the period panel takes calendars here.
			new BGActionEdit( e -> {
				RangeMapItem item = model.getSelectedRow();
				if (item != null) {
					currentId = item.getId() ;
					rangeFrom.setEditable(true);
					rangeFrom.setText(item.getRangeFrom());
					rangeTo.setEditable(true);
					rangeTo.setText(item.getRangeTo());
					periodNoB.setDateCalendar1(TimeUtils.convertDateToCalendar(item.getDateFrom()));
					periodNoB.setDateCalendar2(TimeUtils.convertDateToCalendar(item.getDateTo()));
					title.setText(item.getTitle());
					performActionOpen();
				}
			} );
			// Takes the id from the selected row rather than from currentId, so a delete needs no
			// earlier edit. After a confirmed delete it closes the form and calls setData to
			// reload the list and reopen this panel.
			new BGActionDelete( e -> {
				RangeMapItem item = model.getSelectedRow();
				if( item!=null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить диапазон?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
					rangeMapService.rangeMapItemDelete(currentMapId, item.getId());
					performActionClose();
					setData();
				}
			} );
			// Reloading is not done here. It happens through the editor's "ok" listener registered
			// in jbInit, which calls setData.
			new DefaultAction( "ok", "Ok" ) {
				@Override
				public void actionPerformedImpl( ActionEvent e ) throws Exception {
					RangeMapItem item = new RangeMapItem() ;
					item.setId( currentId );
					item.setRangeFrom(rangeFrom.getText());
					item.setRangeTo(rangeTo.getText());
					item.setDateFrom(periodNoB.getDateFrom());
					item.setDateTo(periodNoB.getDateTo());
					item.setTitle(title.getText());

					// The service returns the saved item's id. For a new item this differs from
					// the 0 that was sent. It is kept in the outer selected field, which setData
					// resets to 0.
					int updatedId = rangeMapService.rangeMapItemUpdate( currentMapId, item) ;
					selected = updatedId;
					
					performActionClose();
				}
			} ;
		}
	}
	
	/**
	 * Form that imports ranges into the current group. It takes text from a file or from the
	 * clipboard, in load or update mode, with an optional prefix.
	 */
	class RangeMapImport extends BGUPanel {

		public RangeMapImport() {
			super(new GridBagLayout());
			setName("import");
		}
		
		private JRadioButton fileSource = new JRadioButton("файла");
		private JRadioButton clipSource = new JRadioButton("буфера обмена");

		private JRadioButton importLoad = new JRadioButton("загрузить");
		private JRadioButton importUpdate = new JRadioButton("обновить");
		private BGSelectFilePanel fileSelect;
		private IntTextField prefix;
		private JTextArea clipboard;
		
		@Override
		protected void jbInit() {
			fileSelect = new BGSelectFilePanel();
			prefix = new IntTextField();
			clipboard = new JTextArea();
			clipboard.setEditable(false);
			
			// Two separate groups are needed so that the source and the mode are chosen
			// independently. The variable is reused for the second group.
			ButtonGroup group = new ButtonGroup();
			group.add(fileSource);
			group.add(clipSource);
			
			group = new ButtonGroup();
			group.add(importLoad);
			group.add(importUpdate);
			
			add(new JLabel("Взять данные из: "), new GridBagConstraints(0, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(fileSource, new GridBagConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			add(clipSource, new GridBagConstraints(2, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			
			add(new JLabel("Опции импорта: "), new GridBagConstraints(0, 1, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
			add(importLoad, new GridBagConstraints(1, 1, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			add(importUpdate, new GridBagConstraints(2, 1, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			
			add(new JLabel("Файл:"), new GridBagConstraints(0, 2, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(fileSelect, new GridBagConstraints(1, 2, 2, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 3), 0, 0));
			
			add(new JLabel("Добавить префикс:"), new GridBagConstraints(0, 3, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(prefix, new GridBagConstraints(1, 3, 2, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 3), 0, 0));
			
			new IntTextField();
			
			add(new JLabel("Содержимое буфера:"), new GridBagConstraints(0, 4, 2, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(BGSwingUtilites.wrapScrollPane(clipboard, 100, 150), new GridBagConstraints(0, 5, 3, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
			
			// Defaults are file source and load mode, so exactly one button in each group is
			// selected from the start.
			fileSource.setSelected(true);
			importLoad.setSelected(true);
		}

		protected void initActions() {
			new BGActionRefresh( e -> setData() );

			// Copies the system clipboard text into the read-only area before the form opens. If
			// that fails, for example because the clipboard holds no string flavor, an error is
			// shown, but the form still opens with the old text.
			new DefaultAction("import", "import") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws BGException {
					try {
						clipboard.setText(
							(String) RangeMapImport.this.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)
						);
					} catch (Exception ex) {
						ClientUtils.showErrorMessageDialog(ex);
					}
					
					performActionOpen();
				}
			};
			
			// With the file source, the whole file is read and decoded as UTF-8. A missing file or
			// a read error shows a message and returns, so the form stays open. With the clipboard
			// source, the snapshot taken when the form opened is used, not the live clipboard.
			// Blank data from either source is rejected before the service call.
			new DefaultAction("ok", "Импорт") {
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					String data = null;
					if(fileSource.isSelected()) {
						File file = fileSelect.getSelectedFile();
						if(file == null) {
							ClientUtils.showErrorMessageDialog("Выберите файл!");
							return;
						}
						try {
							data = new String(Utils.readByBlock(new FileInputStream(file)), "UTF-8");
						} catch (Exception ex) {
							ClientUtils.showErrorMessageDialog("Ошибка: " + ex.getMessage());
							return;
						}
					} else {
						data = clipboard.getText();
					}
					if(Utils.isBlankString(data)) {
						ClientUtils.showErrorMessageDialog("Нет данных!");
						return;
					}
					
					// The update flag is true only when "обновить" is selected. The prefix text is
					// passed as typed.
					rangeMapService.rangeMapImport(
						currentMapId, 
						importUpdate.isSelected(),
						prefix.getText(),
						data
					);
					performActionClose();
				}
			};
			
		}
	}

	/**
	 * Form that writes the current group's ranges to a file chosen by the user. The "export"
	 * action only opens the form, and "ok" does the transfer.
	 */
	private class RangeMapExport extends BGUPanel {
		public RangeMapExport() {
			super(new GridBagLayout());
			setName("export");
		}
		
		private JRadioButton exportAll = new JRadioButton("всё");
		private JRadioButton exportSelected = new JRadioButton("выбранный узел");
		private BGSelectFilePanel fileSelect;
		
		@Override
		protected void jbInit() {
			ButtonGroup group = new ButtonGroup();
			group.add(exportAll);
			group.add(exportSelected);
			exportAll.setSelected(true);
			
			fileSelect = new BGSelectFilePanel();
			
			add(new JLabel("Файл:"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
			add(fileSelect, new GridBagConstraints(1, 1, 2, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 3), 0, 0));
		}
		
		@Override
		protected void initActions() {
			new DefaultAction("export", "export") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws BGException {
					performActionOpen();
				}
			};
			
			// Asks the service to export currentMapId with null as the second argument and
			// receives the content through the Holder out-parameter. The DataHandler is then
			// written to the file. Any exception, including one from writing, is shown in a
			// dialog, and the form stays open because performActionClose is skipped.
			new DefaultAction("ok", "Экспорт") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws BGException {
					File file = fileSelect.getSelectedFile(); 
					if(file == null) {
						ClientUtils.showErrorMessageDialog("Выберите файл!");
						return;
					}
					try {
						Holder<DataHandler> data = new Holder<>() ;
						rangeMapService.rangeMapExport(currentMapId, null, data);

						FileOutputStream fos = new FileOutputStream(file);
						data.value.writeTo(fos);
						fos.flush();
						fos.close();
						
						performActionClose();
					} catch (Exception ex) {
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			};
		}
	}

	/**
	 * -1 until setData first finds a selected group. It then keeps the last group's id even if the
	 * selection is later cleared.
	 */
	private int currentMapId = -1;
	private BGUTable treeTable;
	private BGTableModel<RangeMapItem> model;
	private BGEditor editor;

	/**
	 * Id returned by the last item save. setData clears it back to 0 on each successful reload.
	 */
	private int selected = 0;

	public RangeMapTreeEditor(ServiceConfigRangeMap serviceConfigRangeMap) {
		super(new GridBagLayout());
		this.serviceConfigRangeMap = serviceConfigRangeMap;
		setName("tree");

		// built at once, like the table form: setData fills the list before the form is shown
		build();
	}

	@Override
	protected void jbInit() {
		// Column 0 shows the item's toString, and column 1 shows the date period formatted by
		// TimeUtils. Column 2 falls through to super.getValue, which reads the "title" property
		// named in initColumns.
		model = new BGTableModel<RangeMapItem>("phoneCode") {
			@Override
			protected void initColumns() {
				addColumn("Диапазон", RangeMapItem.class, -1, 300, -1, null, false);
				addColumn("Период", -1, 250, -1, null, false);
				addColumn("Название", -1, 300, -1, "title", false);
			}

			@Override
			public Object getValue(RangeMapItem val, int column) throws Exception {
				switch (column) {
					case 0:
						return val.toString();

					case 1:
						return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());

				}
				return super.getValue(val, column);
			}
		};

		treeTable = new BGUTable(model);
		editor = new BGEditor();
		// All three forms share one editor area under the table. The toolbar's buttons, including
		// import and export, pass their action command to editor.performAction.
		editor.addForm(new RangeMapTreeItemEditor());
		editor.addForm(new RangeMapImport());
		editor.addForm(new RangeMapExport());
		editor.setVisible(false);
		editor.setBorder(new BGTitleBorder(" Редактирование "));

		BGDialogToolBar toolBar = new BGDialogToolBar();
		toolBar.setDefaultButtons(e -> editor.performAction(e.getActionCommand()),
				BGDialogToolBar.ButtonData.IMPORT, BGDialogToolBar.ButtonData.EXPORT);
		toolBar.setFloatable(false);
		toolBar.compact();
 
		add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 0, 0));

		BGTextField find = new BGTextField(20);
		JPanel panel = new JPanel(new GridBagLayout());
		BGButton findButton = new BGButton("Найти");
		panel.add(find, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(Box.createHorizontalGlue(),
				new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));


		ActionListener actionListener;
		// Search that wraps around. It finds the index of the selected row by identity, scans
		// forward from the next row, then scans from the top up to but not including the selected
		// row. Example: with 5 rows and row 2 selected, it checks 3 and 4, then 0 and 1. With no
		// selection, from stays -1, the first loop checks every row and the second loop is empty.
		// If nothing matches, the selection is unchanged.
		findButton.addActionListener(actionListener = e -> {
			String text = find.getText();
			List<RangeMapItem> list = model.getRows();
			int from = -1;
			RangeMapItem sel = model.getSelectedRow();
			if (sel != null) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					RangeMapItem item = list.get(i);
					if (item == sel) {
						from = i;
						break;
					}
				}
			}
			{
				int size = list.size();
				for (int i = from + 1; i < size; i++) {
					RangeMapItem item = list.get(i);
					if (item.matches(text)) {
						model.setSelectedRow(item);
						return;
					}
				}
			}
			{
				for (int i = 0, end = from; i < end; i++) {
					RangeMapItem item = list.get(i);
					if (item.matches(text)) {
						model.setSelectedRow(item);
						return;
					}

				}
			}
		});
		// Pressing Enter in the search field runs the same search as the button.
		find.addActionListener(actionListener);

		add(panel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(3, 3, 0, 3), 0, 0));

		add(new JScrollPane(treeTable), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 0, 3), 0, 0));

		add(editor, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));

		// Sets the table's enabled property to the old value of the editor's "edit" property. The
		// table is disabled when editing starts, because the old value is false, and enabled again
		// when editing ends.
		editor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, treeTable, "enabled", "oldValue"));
		// Any form's "ok" ends with a reload, so the table shows the service's current state,
		// including saved or imported items.
		editor.addActionListener("ok", e -> setData());

		BGButton close = new BGButton("Закрыть");
		close.addActionListener( e -> performActionClose() 	);
		add(close, new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 3, 3, 3 ), 0, 0));

		BGSwingUtilites.handleEdit(treeTable, editor);
	}

	@Override
	protected void initActions() {

	}

	/**
	 * Refreshes the title border, currentMapId and the table from the group selected in the
	 * owner's table. Without a selection nothing changes. If loading fails, the error is shown and
	 * list stays null, so the table keeps its old rows and the panel is not opened.
	 */
	public void setData() {
		RangeMap rangeMap = serviceConfigRangeMap.table.model.getSelectedRow();
		if(rangeMap != null) {
			setBorder(new BGTitleBorder("Группа диапазонов \"" + rangeMap.getTitle() + "\""));
			currentMapId = rangeMap.getId();

			List<RangeMapItem> list = null;
			try {
				list = rangeMapService.rangeMapItemList(currentMapId, null);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
			if(list != null) {
				model.setData(list);
				if(selected != 0) {
				}

				// Cleared here so that an id from an earlier save does not carry over into the
				// next reload.
				selected = 0;
				
				// Opening is done only after the model holds the new group's rows, so the panel
				// never shows a half-loaded list.
				performActionOpen();
			}
		}
	}
}
