package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IPField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Окно управления IP-ресурсами: диапазоны адресов по категориям, их периоды и история
 * использования.
 */
public class IPResourceManager
	extends ResourceManager
	implements ActionListener
{
	/** Открытый редактор; по нему stopEdit выбирает, какой запрос отправить. */
	private JPanel editor;

	private IPField fromIpTf, toIpTf;
	private BGComboBox<ComboBoxItem> statusCb;
	private BGControlPanelDateNoB onDate;

	private JPanel resourceAddEditor;
	private BGControlPanelDateNoB date;
	private IPField addIp1Tf, addIp2Tf;

	private JPanel resourcePeriodChangeEditor;
	private BGControlPanelPeriodNoB resourcePeriod;

	private JPanel categoryChangeEditor;

	private JPanel countPanel;
	private JLabel countLabel;

	/** Пока открыт редактор перемещения, щелчок по дереву выбирает категорию, а не обновляет таблицу. */
	private boolean moveFlag = false;

	@Override
	protected void init()
	{
		categoriesTree = new IPResourcePanel.IPResourceCategoriesTreePanel(false);
		historyPanel = new IPResourcePanel.IPResourceUseHistory();

		actionPrefix = "IPResource";
		table.setHeader(rb_name, moduleDoc, "ip_resource");
	}

	@Override
	protected void initManager()
	{
		BGDialogToolBar toolBar = new BGDialogToolBar();
		toolBar.addButton("newItem", "start_from", "Открыть ресурсы");
		toolBar.addButton("editItem", "item_edit", "Изменить период ресурсов");
		toolBar.addButton("moveItem", "link", "Изменить категорию");
		toolBar.addButton("deleteItem", "item_delete", "Удалить ресурсы");
		toolBar.setActionListener(this);
		toolBar.setToolBar(new String[] { "newItem", "editItem", "moveItem", "deleteItem" });
		toolBar.setFloatable(false);

		// пустой фильтр адресов - без границ
		fromIpTf = new IPField("");
		toIpTf = new IPField("");

		onDate = new BGControlPanelDateNoB();
		onDate.setLocalDate(LocalDate.now());
		statusCb = new BGComboBox<>();
		statusCb.addItem(new ComboBoxItem("any", "Любые"));
		statusCb.addItem(new ComboBoxItem("free", "Свободные"));
		statusCb.addItem(new ComboBoxItem("busy", "Занятые"));

		JButton findButton = new JButton("Вывести");
		findButton.addActionListener(e -> showForCategory());

		categoriesTree.getTree().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e) && !moveFlag) {
					showForCategory();
				}
			}
		});

		JPanel filterPanel = new JPanel(new GridBagLayout());
		filterPanel.add(new JLabel("Адреса:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(fromIpTf, new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(new JLabel("-"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(toIpTf, new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(statusCb, new GridBagConstraints(4, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(new JLabel("на дату:"), new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(onDate, new GridBagConstraints(6, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		filterPanel.add(findButton, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		ActionListener al = e -> stopEdit(e.getActionCommand().equals("ok"));

		// добавление диапазона
		resourceAddEditor = new JPanel(new GridBagLayout());
		resourceAddEditor.setBorder(new BGTitleBorder(" Добавление ресурсов "));

		date = new BGControlPanelDateNoB();
		addIp1Tf = new IPField();
		addIp2Tf = new IPField();

		resourceAddEditor.add(new JLabel("С даты:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(date, new GridBagConstraints(1, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(new JLabel("Адреса:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(addIp1Tf, new GridBagConstraints(1, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(new JLabel("-"), new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourceAddEditor.add(addIp2Tf, new GridBagConstraints(3, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		resourceAddEditor.add(okCancel, new GridBagConstraints(0, 2, 4, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		okCancel.addActionListener(al);

		// изменение периода
		resourcePeriodChangeEditor = new JPanel(new GridBagLayout());
		resourcePeriodChangeEditor.setBorder(new BGTitleBorder(" Изменение периода ресурсов "));

		resourcePeriod = new BGControlPanelPeriodNoB();

		resourcePeriodChangeEditor.add(new JLabel("Новый период ресурсов: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		resourcePeriodChangeEditor.add(resourcePeriod, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

		BGButtonPanelOkCancel dateChangeOkCancel = new BGButtonPanelOkCancel();
		resourcePeriodChangeEditor.add(dateChangeOkCancel, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		dateChangeOkCancel.addActionListener(al);

		// перемещение в категорию
		categoryChangeEditor = new JPanel(new GridBagLayout());
		categoryChangeEditor.setBorder(new BGTitleBorder(" Перемещение ресурсов в категорию "));

		categoryChangeEditor.add(new JLabel("Выберите в дереве новую категорию для ресурсов и нажмите Ок"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		BGButtonPanelOkCancel categoryChangeOkCancel = new BGButtonPanelOkCancel();
		categoryChangeEditor.add(categoryChangeOkCancel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		categoryChangeOkCancel.addActionListener(al);

		countLabel = new JLabel();
		countPanel = new JPanel(new GridBagLayout());
		countPanel.add(new JLabel("Всего диапазонов:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		countPanel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

		JPanel manager = new JPanel(new GridBagLayout());
		manager.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		manager.add(filterPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		manager.add(new JScrollPane(table), new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		// редакторы, история и счётчик занимают одну ячейку, виден только один из них
		manager.add(resourceAddEditor, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(historyPanel, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(resourcePeriodChangeEditor, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(categoryChangeEditor, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		manager.add(countPanel, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		resourceAddEditor.setVisible(false);
		historyPanel.setVisible(false);
		resourcePeriodChangeEditor.setVisible(false);
		categoryChangeEditor.setVisible(false);
		countPanel.setVisible(true);

		ClientUtils.addOnlyOneShownListener(resourceAddEditor, historyPanel, resourcePeriodChangeEditor, categoryChangeEditor, countPanel);

		add(createSyncButton(), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		add(manager, new GridBagConstraints(1, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		BGSwingUtilites.handleMouseClicked(table, e -> tableMouseClicked(e));
	}

	/**
	 * Двойной щелчок по строке показывает историю использования диапазона.
	 */
	private void tableMouseClicked(MouseEvent event)
	{
		if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
			IPResourcePanel.IPResourceUseHistory history = (IPResourcePanel.IPResourceUseHistory)historyPanel;
			String id = ClientUtils.getRowId(table, "Выберите строку!", "id");
			if (Utils.isBlankString(id)) {
				return;
			}
			history.setId(Utils.parseInt(id));
			history.setItemId(id);
			history.setIp1(ClientUtils.getRowId(table, "Выберите строку!", "ip1"));
			history.setIp2(ClientUtils.getRowId(table, "Выберите строку!", "ip2"));
			history.trySetData();
			history.setVisible(true);
		}
	}

	@Override
	public void setData()
	{
		categoriesTree.setData();
		showForCategory();
	}

	@Override
	public void newItem()
	{
		editor = resourceAddEditor;
		date.setLocalDate(LocalDate.now());
		addIp1Tf.setIP("");
		addIp2Tf.setIP("");
		editor.setVisible(true);
	}

	@Override
	public void editItem()
	{
		editor = resourcePeriodChangeEditor;
		editor.setVisible(true);
	}

	private void moveItem()
	{
		editor = categoryChangeEditor;
		moveFlag = true;
		editor.setVisible(true);
	}

	@Override
	public void deleteItem()
	{
		String ids = ClientUtils.getRowIdList(table, "id", "Выберите строку(и)");
		if (Utils.isBlankString(ids)) {
			ClientUtils.showErrorMessageDialog("Не выбран ресурс(ы)");
			return;
		}

		if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить ресурс(ы)?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			Request request = new Request();
			request.setModule(module);
			request.setAction("IPResourceDelete");
			request.setModuleId(getModuleId());
			request.setAttribute("id", ids);

			if (ClientUtils.checkStatus(getDocument(request))) {
				showForCategory();
			}
		}
	}

	private void stopEdit(boolean ok)
	{
		if (!ok) {
			if (editor == categoryChangeEditor) {
				moveFlag = false;
			}
			countPanel.setVisible(true);
			return;
		}

		if (editor == resourceAddEditor) {
			String categoryId = categoriesTree.getSelectedId();
			String date = this.date.getDateString();
			if (Utils.isBlankString(date)) {
				ClientUtils.showErrorMessageDialog("Выберите дату!");
				return;
			}
			if (Utils.isBlankString(categoryId)) {
				ClientUtils.showErrorMessageDialog("Выберите категорию!");
				return;
			}
			if (!addIp1Tf.isValidIP() || !addIp2Tf.isValidIP()) {
				ClientUtils.showErrorMessageDialog("Неверно указаны адреса!");
				return;
			}
			if (addIp1Tf.getIPValue() > addIp2Tf.getIPValue()) {
				ClientUtils.showErrorMessageDialog("Начальный адрес больше конечного!");
				return;
			}

			Request req = new Request();
			req.setModule(module);
			req.setModuleId(getModuleId());
			req.setAction("IPResourceAdd");
			req.setAttribute("category_id", categoryId);
			req.setAttribute("date", date);
			req.setAttribute("ip1", addIp1Tf.getIP());
			req.setAttribute("ip2", addIp2Tf.getIP());
			if (ClientUtils.checkStatus(getDocument(req))) {
				countPanel.setVisible(true);
				showForCategory();
			}
		} else if (editor == resourcePeriodChangeEditor) {
			String ids = ClientUtils.getRowIdList(table, "id", "Выберите ресурс(ы)");
			if (Utils.notBlankString(ids)) {
				Request req = new Request();
				req.setModule(module);
				req.setModuleId(getModuleId());
				req.setAction("IPResourcePeriodChange");
				req.setAttribute("ids", ids);
				req.setAttribute("date1", resourcePeriod.getDateString1());
				req.setAttribute("date2", resourcePeriod.getDateString2());
				if (ClientUtils.checkStatus(getDocument(req))) {
					countPanel.setVisible(true);
					showForCategory();
				}
			}
		} else if (editor == categoryChangeEditor) {
			String categoryId = categoriesTree.getSelectedId();
			if (Utils.isBlankString(categoryId)) {
				ClientUtils.showErrorMessageDialog("Выберите категорию!");
				return;
			}
			String ids = ClientUtils.getRowIdList(table, "id", "Выберите ресурс(ы)");
			if (Utils.notBlankString(ids)) {
				Request req = new Request();
				req.setModule(module);
				req.setModuleId(getModuleId());
				req.setAction("IPResourceCategoryChange");
				req.setAttribute("ids", ids);
				req.setAttribute("category_id", categoryId);
				if (ClientUtils.checkStatus(getDocument(req))) {
					countPanel.setVisible(true);
					showForCategory();
				}
			}
			moveFlag = false;
		}
	}

	@Override
	protected void showForCategory()
	{
		super.showForCategory();
		countLabel.setText(String.valueOf(table.getRowCount()));
	}

	@Override
	protected boolean addFilterParams(Request req)
	{
		String status = ClientUtils.getIdFromComboBox(statusCb);
		String onDate = this.onDate.getDateString();

		if (!"any".equals(status) && Utils.isBlankString(onDate)) {
			ClientUtils.showErrorMessageDialog("Свободные или занятые адреса можно получить только на дату!");
			return false;
		}

		req.setAttribute("status", status);
		req.setAttribute("on_date", onDate);
		req.setAttribute("ip1", fromIpTf.getIP());
		req.setAttribute("ip2", toIpTf.getIP());

		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if ("moveItem".equals(e.getActionCommand())) {
			moveItem();
		} else {
			super.actionPerformed(e);
		}
	}
}
