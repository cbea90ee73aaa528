/*
 * Builds and drives a Swing screen for number resources: a category tree, a filtered table of
 * numbers, a toolbar, right-click reserve menus and four panels (add, period change, category
 * move, history) that share one grid cell with a row-count panel. Loading goes through
 * showForCategory, which relies on addFilterParams to put the status, date and number range on the
 * request and then updates the count label. Toolbar commands set the editor field and call
 * startEdit, and every OK/Cancel button goes to stopEdit, which branches on that field. Server
 * changes are sent either as named Request actions or through NumberResourceService calls, and the
 * table is reloaded after them.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.SelectReserveDateDialog;

/**
 * Окно управления номерными ресурсами.
 */
public class NumberResourceManager extends ResourceManager implements ActionListener {

	/**
	 * Editor panel currently open. stopEdit compares it by reference against the three editor
	 * panels to decide which request to send.
	 */
	private JPanel editor;

	/**
	 * Lower and upper bounds of the number filter. Their text goes to the server unchanged as
	 * from_number and to_number.
	 */
	private BGTextField fromNumberTa, toNumberTa;
	/**
	 * Status filter whose item ids ("any", "free", "busy", "lastuse" and others) are sent as the
	 * status attribute.
	 */
	private BGComboBox<ComboBoxItem> numberStatusCb;
	private BGControlPanelDateNoB onDate;

	/**
	 * Add form: a start date and a text field of numbers, sent together with the selected tree
	 * category.
	 */
	private JPanel resourceAddEditor;
	private BGControlPanelDateNoB date;
	private BGTextField numbers;

	private JPanel resourcePeriodChangeEditor;
	private BGControlPanelPeriodNoB resourcePeriod;

	private JPanel categoryChangeEditor;

	private JPanel countPanel;
	private JLabel countLabel;
	private JPopupMenu popupMenu1,popupMenu2;
	/**
	 * True while the category-move editor is open, so that clicking a tree node picks the target
	 * category instead of reloading the table. Cancelling or opening another editor clears it too.
	 */
	private boolean moveFlag = false;

	/**
	 * Runs before initManager because initManager adds listeners and layout to categoriesTree and
	 * historyPanel, which are created here.
	 */
	@Override
	protected void init() {
		categoriesTree = new NumberResourceCategoriesTreePanel(false);
		historyPanel = new NumberResourceUseHistory();

		actionPrefix = "NumberResource";
		table.setHeader(rb_name, moduleDoc, "number_resource");
	}

	@SuppressWarnings("serial")
	@Override
	protected void initManager() {
		// popupMenu1 only offers to put a number in reserve. Its item calls the same changeReserve
		// method as the "change reserve date" item in popupMenu2.
		JMenuItem addToReserveItem = new JMenuItem("В резерв");
		addToReserveItem.addActionListener(e -> changeReserve());
		popupMenu1 = new JPopupMenu();
		popupMenu1.add(addToReserveItem);

		JMenuItem removeFromReserveItem = new JMenuItem("Из резерва");
		removeFromReserveItem.addActionListener(e -> removeReserve());

		JMenuItem changeReserveItem = new JMenuItem("Изменить дату резерва");
		changeReserveItem.addActionListener(e -> changeReserve());

		popupMenu2 = new JPopupMenu();
		popupMenu2.add(changeReserveItem);
		popupMenu2.add(removeFromReserveItem);
		// A double click here opens the period editor. The handler registered at the end of
		// initManager also opens the history panel on a double left click, so both happen on the
		// same gesture.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					editItem();
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				// Columns 3 and 5 of the selected model row decide the menu. If both are empty,
				// the reserve menu is shown. If column 5 (read as the reserve date in
				// changeReserve) is filled, the change/remove menu is shown. Any other row gets no
				// menu.
				if (e.isPopupTrigger() && table.getSelectedRow()!=-1) {
					if (Utils.isEmptyString(table.getModel().getValueAt(table.getSelectedRow(),3).toString())
						&& Utils.isEmptyString(table.getModel().getValueAt(table.getSelectedRow(),5).toString())) {
						popupMenu1.show(e.getComponent(), e.getX(), e.getY());
					} else if (!Utils.isEmptyString(table.getModel().getValueAt(table.getSelectedRow(),5).toString())) {
						popupMenu2.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});

		BGDialogToolBar toolBar = new BGDialogToolBar();
		toolBar.addButton("newItem", "start_from", "Открыть ресурсы");
		toolBar.addButton("editItem", "item_edit", "Изменить период ресурсов");
		toolBar.addButton("moveItem", "link", "Изменить категорию");
		toolBar.addButton("deleteItem", "item_delete", "Удалить ресурсы");
		toolBar.setActionListener(this);
		toolBar.setToolBar(new String[] { "newItem", "editItem", "moveItem", "deleteItem" });
		toolBar.setFloatable(false);

		fromNumberTa = new BGTextField();
		toNumberTa = new BGTextField();

		JLabel onDateLabel = new JLabel("на дату:");
		onDate = new BGControlPanelDateNoB();
		onDate.setLocalDate(LocalDate.now());
		numberStatusCb = new BGComboBox<>();
		numberStatusCb.addItem(new ComboBoxItem("any", "Любые"));
		numberStatusCb.addItem(new ComboBoxItem("free", "Свободные"));
		numberStatusCb.addItem(new ComboBoxItem("busy", "Занятые"));
		numberStatusCb.addItem(new ComboBoxItem("lastuse", "Последнее использование"));
		numberStatusCb.addItem(new ComboBoxItem("reserved", "В резерве"));
		numberStatusCb.addItem(new ComboBoxItem("free_reserve", "Свободные + в резерве"));
		numberStatusCb.addItem(new ComboBoxItem("busy_reserve", "Занятые - в резерве "));

		// Blanks the "на дату:" label for "lastuse" but leaves the date field visible.
		// addFilterParams still requires a date for that status.
		numberStatusCb.addActionListener(e -> {if (ClientUtils.getIdFromComboBox(numberStatusCb).equals("lastuse")) {
			onDateLabel.setText("");} else {onDateLabel.setText("на дату:");}
		});

		JPanel manager = new JPanel(new GridBagLayout());

		JButton findButton = new JButton("Вывести");

		findButton.addActionListener(e -> showForCategory());

		// While the category-move editor is open, moveFlag stops a left click from reloading the
		// table. This leaves the tree free to choose the target category that stopEdit reads.
		categoriesTree.getTree().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				 if (SwingUtilities.isLeftMouseButton(e)) {
					if(!moveFlag)
					showForCategory();
				 }
			}
		});

		JPanel filterPanel = new JPanel(new GridBagLayout());
		filterPanel.add(new JLabel("Номера:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(fromNumberTa,
				new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(new JLabel("-"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(toNumberTa,
				new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(numberStatusCb,
				new GridBagConstraints(4, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(onDateLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(onDate,
				new GridBagConstraints(6, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(findButton, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		// One listener serves all three OK/Cancel panels. Only the "ok" command counts as
		// confirming, and any other command is handled as cancel.
		ActionListener al = e -> stopEdit(e.getActionCommand().equals("ok"));

		int y = 0;
		resourceAddEditor = new JPanel(new GridBagLayout());
		resourceAddEditor.setBorder(new BGTitleBorder(" Добавление ресурсов "));

		date = new BGControlPanelDateNoB();
		numbers = new BGTextField();

		resourceAddEditor.add(new JLabel("С даты:"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(date, new GridBagConstraints(1, y++, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(new JLabel("Ресурсы:"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(numbers, new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		resourceAddEditor.add(okCancel, new GridBagConstraints(0, y++, 2, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		okCancel.addActionListener(al);

		y = 0;
		resourcePeriodChangeEditor = new JPanel(new GridBagLayout());
		resourcePeriodChangeEditor.setBorder(new BGTitleBorder(" Изменение периода ресурсов "));

		resourcePeriod = new BGControlPanelPeriodNoB();

		resourcePeriodChangeEditor.add(new JLabel("Новый период ресурсов: "),
				new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(5, 5, 0, 0), 0, 0));
		resourcePeriodChangeEditor.add(resourcePeriod,
				new GridBagConstraints(1, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(5, 5, 0, 0), 0, 0));

		BGButtonPanelOkCancel dateChangeOkCancel = new BGButtonPanelOkCancel();
		resourcePeriodChangeEditor.add(dateChangeOkCancel, new GridBagConstraints(0, y++, 2, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		dateChangeOkCancel.addActionListener(al);

		y = 0;
		categoryChangeEditor = new JPanel(new GridBagLayout());
		categoryChangeEditor.setBorder(new BGTitleBorder(" Перемещение ресурсов в категорию "));

		BGButtonPanelOkCancel categoryChangeOkCancel = new BGButtonPanelOkCancel();

		// Instruction row for the move editor. The target category is taken from the tree
		// selection when OK is pressed, not from a field in this panel.
		categoryChangeEditor.add(
				new JLabel("Выберите в дереве новую категорию для ресурсов и нажмите Ок"),
				new GridBagConstraints(0, y++, 0, 0, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(5, 5, 0, 0), 0, 0));
		categoryChangeEditor.add(categoryChangeOkCancel, new GridBagConstraints(0, y++, 2, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		categoryChangeOkCancel.addActionListener(al);

		countLabel = new JLabel();
		JLabel countTextLabel = new JLabel("Всего номеров:");
		countPanel = new JPanel(new GridBagLayout());
		countPanel.add(countTextLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		countPanel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

		manager.add(toolBar,
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		manager.add(filterPanel,
				new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		manager.add(new JScrollPane(table),
				new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		// The four editors, the history panel and the count panel all occupy cell (0, 3). Only one
		// is shown at start, the count panel, and all five are handed to
		// ClientUtils.addOnlyOneShownListener together.
		manager.add(resourceAddEditor,
				new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(historyPanel,
				new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(resourcePeriodChangeEditor,
				new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(categoryChangeEditor,
				new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(countPanel,
				new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		resourceAddEditor.setVisible(false);
		historyPanel.setVisible(false);
		resourcePeriodChangeEditor.setVisible(false);
		categoryChangeEditor.setVisible(false);
		countPanel.setVisible(true);

		ClientUtils.addOnlyOneShownListener(resourceAddEditor, historyPanel,
				resourcePeriodChangeEditor, categoryChangeEditor, countPanel);

		add(createSyncButton(), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 5), 0, 0));
		add(manager, new GridBagConstraints(1, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		BGSwingUtilites.handleMouseClicked(table, e -> tableMouseClicked(e));
	}

	/**
	 * Row id comes from ClientUtils.getRowId on the table. The history panel is given that id and
	 * asked to load it before it is made visible.
	 */
	private void tableMouseClicked(MouseEvent event) {
		if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
			int id = ClientUtils.getRowId(table);
			historyPanel.setId(id);
			historyPanel.trySetData();
			historyPanel.setVisible(true);
		}
	}

	/**
	 * Passes the same module and id to the history panel so that its requests go to the same
	 * module as this screen's.
	 */
	@Override
	public void init(String module, int moduleId) {
		super.init(module, moduleId);
		historyPanel.init(module, moduleId);
	}

	@Override
	public void setData() {
		categoriesTree.setData();
		showForCategory();
	}

	@Override
	public void deleteItem() {
		String id = ClientUtils.getRowIdList(table, "id", "Выберите строку(и)");
		if (Utils.isBlankString(id)) {
			ClientUtils.showErrorMessageDialog("Не выбран ресурс(ы)");
			return;
		}

		if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить ресурс(ы)?", "Удаление",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			Request request = new Request();
			request.setModule(module);
			request.setAction("NumberResourceDelete");
			request.setModuleId(getModuleId());
			request.setAttribute("id", id);

			if (ClientUtils.checkStatus(getDocument(request))) {
				showForCategory();
			}
		}
	}

	@Override
	public void newItem() {
		editor = resourceAddEditor;
		startEdit();
	}

	@Override
	public void editItem() {
		editor = resourcePeriodChangeEditor;
		startEdit();
	}

	private void moveItem() {
		editor = categoryChangeEditor;
		moveFlag = true;
		startEdit();
	}

	/**
	 * Clears the add form (today's date, empty numbers) only when that form is opened, so the
	 * other editors keep their previous values. moveFlag is recomputed from the editor, so opening
	 * the add or period editor also ends a pending move.
	 */
	private void startEdit() {
		if (editor == resourceAddEditor) {
			date.setLocalDate(LocalDate.now());
			numbers.setText("");
		}
		moveFlag = editor == categoryChangeEditor;
		editor.setVisible(true);
	}

	/**
	 * Every validation failure returns before countPanel is shown, so the open editor stays
	 * visible for correction. After a successful request, the count panel is shown again and the
	 * table is reloaded.
	 */
	private void stopEdit(boolean ok) {
		if (ok) {
			if (editor == resourceAddEditor) {
				String categoryId = categoriesTree.getSelectedId();
				String date = this.date.getDateString();
				// Checks run in a fixed order: date, then category, then numbers. A form missing
				// all three reports only the date.
				if (Utils.isBlankString(date)) {
					ClientUtils.showErrorMessageDialog("Выберите дату!");
					return;
				} else if (Utils.isBlankString(categoryId)) {
					ClientUtils.showErrorMessageDialog("Выберите категорию!");
					return;
				}
				String numbers = this.numbers.getText();
				if (Utils.isBlankString(numbers)) {
					ClientUtils.showErrorMessageDialog("Не указаны номера!");
					return;
				}
				Request req = new Request();
				req.setModule(module);
				req.setModuleId(getModuleId());
				req.setAttribute("category_id", categoryId);
				req.setAttribute("date", date);
				req.setAttribute("numbers", numbers);
				req.setAction("NumberResourceAdd");
				if (ClientUtils.checkStatus(getDocument(req))) {
					countPanel.setVisible(true);
					showForCategory();
				}
			} else if (editor == resourcePeriodChangeEditor) {
				String ids = ClientUtils.getRowIdList(table, "id", "Выберите ресурс(ы)");
				// With no selected rows, getRowIdList yields a blank string and nothing is sent.
				// This branch shows no error of its own.
				if (Utils.notBlankString(ids)) {
					Request req = new Request();
					req.setModule(module);
					req.setModuleId(getModuleId());
					req.setAction("NumberResourcePeriodChange");
					req.setAttribute("ids", ids);
					// Both ends of the new period are sent as date strings exactly as the period
					// control formats them, including when either is blank.
					req.setAttribute("date1", resourcePeriod.getDateString1());
					req.setAttribute("date2", resourcePeriod.getDateString2());

					if (ClientUtils.checkStatus(getDocument(req))) {
						countPanel.setVisible(true);
						showForCategory();
					}
				}
			} else if (editor == categoryChangeEditor) {
				String categoryId = categoriesTree.getSelectedId();
				// A blank category returns before moveFlag is cleared, so the tree stays in
				// target-picking mode until a category is chosen or Cancel is pressed.
				if (Utils.isBlankString(categoryId)) {
					ClientUtils.showErrorMessageDialog("Выберите категорию!");
					return;
				}
				String ids = ClientUtils.getRowIdList(table, "id", "Выберите ресурс(ы)");
				if (Utils.notBlankString(ids)) {
					Request req = new Request();
					req.setModule(module);
					req.setModuleId(getModuleId());
					req.setAction("NumberResourceCategoryChange");
					req.setAttribute("ids", ids);
					req.setAttribute("category_id", categoryId);
					if (ClientUtils.checkStatus(getDocument(req))) {
						countPanel.setVisible(true);
						showForCategory();
					}
				}
				// Reached after a move attempt whether it succeeded, failed or had no rows
				// selected, which turns tree clicks back into table reloads.
				moveFlag = false;
			}
		} else {
			// Cancel for any editor also ends the move mode and brings back the count panel.
			moveFlag = false;
			countPanel.setVisible(true);
		}
	}

	@Override
	protected void showForCategory() {
		super.showForCategory();
		// The count is the table's row count after the reload, so it reflects the active filters,
		// not the size of the category.
		countLabel.setText(String.valueOf(table.getRowCount()));
	}

	@Override
	protected boolean addFilterParams(Request req) {
		// Every status except "any" needs a date. For example, "free" with an empty date field
		// shows the error and returns false without setting any attribute on req.
		String status = ClientUtils.getIdFromComboBox(numberStatusCb);
		String onDate = this.onDate.getDateString();

		if (!status.equals("any") && Utils.isBlankString(onDate)) {
			ClientUtils.showErrorMessageDialog("Свободные или занятые номера можно получить только на дату!");
			return false;
		}

		req.setAttribute("status", status);
		req.setAttribute("on_date", onDate);
		req.setAttribute("from_number", fromNumberTa.getText());
		req.setAttribute("to_number", toNumberTa.getText());

		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("moveItem")) {
			moveItem();
		} else {
			super.actionPerformed(e);
		}
	}

	private void changeReserve() {
		SelectReserveDateDialog sdd = new SelectReserveDateDialog();
		// Column 0 holds the resource id. If it does not parse as an integer, -1 is used and sent
		// to the service as is.
		int resourceId = Utils.parseInt(table.getModel().getValueAt(table.getSelectedRow(), 0).toString(), -1);
		// Column 5 is read as a dd.MM.yyyy date. The dialog's calendar is preset only when this
		// parse gives a non-null date, and column 6 prefills the comment.
		Date dateReserve = TimeUtils.parseDate(table.getModel().getValueAt(table.getSelectedRow(), 5).toString(), "dd.MM.yyyy");
		if (dateReserve != null) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(dateReserve);
			sdd.setCalendar(calendar);
		}
		String comment = table.getModel().getValueAt(table.getSelectedRow(), 6).toString();
		sdd.setComment(comment);
		sdd.setVisible(true);
		// The calendar and comment are read from the dialog after setVisible(true) returns. A null
		// calendar means no call is made to the service.
		Calendar calendar = sdd.getCalendar();
		sdd.dispose();
		if (calendar != null) {
			try {
				getContext().getPort(NumberResourceService.class).setReserveDate(resourceId, calendar.getTime(), sdd.getComment());
			} catch (Exception ex) {
				// Service errors are shown in a dialog, not thrown, so the reload below still
				// runs.
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		// The tree and the table are reloaded whether the reserve date was saved, the call failed
		// or the dialog returned no date.
		setData();
	}

	/**
	 * Clears the reserve of the selected row's resource through the service, using the same
	 * column-0 id parsing as changeReserve, and then reloads everything.
	 */
	private void removeReserve() {
		int resourceId = Utils.parseInt(table.getModel().getValueAt(table.getSelectedRow(), 0).toString(), -1);
		try {
			getContext().getPort(NumberResourceService.class).removeReserveDate(resourceId);
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
		setData();
	}
}
