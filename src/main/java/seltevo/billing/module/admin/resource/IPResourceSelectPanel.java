/*
 * Panel for picking a free IP range from a chosen category on a chosen date. The user selects a
 * category in the tree and picks how the size is given: an address count, a prefix length, or a
 * dotted mask. A combo box switches the card that holds the matching input. Pressing the button or
 * clicking in the tree runs setData, which sends FreeIPResourceList and fills the result list and
 * its count. OK or Cancel is reported to the listener set by setActionListener, and the caller
 * then reads the choice through getIPs, getMask2 and getDate.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IPField;
import seltevo.billing.module.common.IntTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.time.LocalDate;
import java.util.Calendar;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;

public class IPResourceSelectPanel
	extends BGPanel
{
	/**
	 * Built with isEdit false, unlike the tree in the admin panel.
	 */
	private IPResourcePanel.IPResourceCategoriesTreePanel categoriesTree = new IPResourcePanel.IPResourceCategoriesTreePanel(false);

	/**
	 * Each input belongs to one card: rangeSize to "range", maskMask to "mask1" and mask2Mask to
	 * "mask2".
	 */
	private IntTextField rangeSize;
	private IPField maskMask;
	private IntTextField mask2Mask;
	private BGComboBox<ComboBoxItem> rangeCb;
	private BGControlPanelDateNoB date = new BGControlPanelDateNoB();

	private DefaultListModel<BGUListItem> resultModel = new DefaultListModel<>();
	private JList<BGUListItem> result = new JList<>(resultModel);
	private JLabel countLabel = new JLabel();

	/**
	 * Must be set before OK or Cancel is pressed, because stopSelect calls it with no null check.
	 */
	private ActionListener actionListener;
	/**
	 * When true, buildRangeCmb leaves out the "range" choice, so only subnet sizes can be
	 * requested.
	 */
	private boolean onlyNets = false;

	public IPResourceSelectPanel()
	{
		jbInit();
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());

		rangeSize = new IntTextField();

		maskMask = new IPField();
		mask2Mask = new IntTextField();

		rangeCb = new BGComboBox<>();
		// Items are added before the item listener below exists, so filling the combo here does
		// not switch cards. The card layout starts on its first card, "range".
		buildRangeCmb();

		// ======== add range panel ==================
		JPanel range = new JPanel(new GridBagLayout());
		range.add(rangeSize, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

		// ======== mask1 panel ===============
		JPanel mask1 = new JPanel(new GridBagLayout());
		mask1.add(maskMask, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

		// ========= mask2 panel ==================
		JPanel mask2 = new JPanel(new GridBagLayout());
		mask2.add(mask2Mask, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

		// =========== card panel =================
		CardLayout cardLayout = new CardLayout();
		JPanel panel = new JPanel(cardLayout);
		panel.add(range, "range");
		panel.add(mask1, "mask1");
		panel.add(mask2, "mask2");

		rangeCb.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Each item's object is a card name, so the ids used in buildRangeCmb must match
				// the names the cards are added under.
				cardLayout.show(panel, (String)((ComboBoxItem)e.getItem()).getObject());
			}
		});

		JPanel numRangePanel = new JPanel(new GridBagLayout());
		numRangePanel.add(panel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		numRangePanel.add(rangeCb, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

		// A click in the tree reloads the list for that category, the same as pressing the button.
		BGSwingUtilites.handleLDMouseClicked(categoriesTree.getTree(), e -> trySetData());

		JButton goButton = new JButton("Вывести");
		goButton.addActionListener(e -> trySetData());

		JPanel goPanel = new JPanel(new GridBagLayout());
		goPanel.add(new JLabel("На дату:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		goPanel.add(date, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		goPanel.add(goButton, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		Font font = new Font("Dialog", Font.BOLD, 14);

		JPanel countPanel = new JPanel(new GridBagLayout());
		JLabel countText = new JLabel("Доступно диапазонов: ");
		countText.setFont(font);
		countLabel.setFont(font);

		countPanel.add(countText, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		countPanel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		okCancel.addActionListener(e -> stopSelect(e.getActionCommand().equals("ok")));

		categoriesTree.setMinimumSize(new Dimension(200, 0));
		// The date defaults to today, so the first search needs only a category.
		date.setLocalDate(LocalDate.now());
		// The tree spans all five rows that the right-hand column uses.
		add(categoriesTree, new GridBagConstraints(0, 0, 1, 5, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

		add(numRangePanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		add(goPanel, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		add(new JScrollPane(result), new GridBagConstraints(1, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		add(countPanel, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		add(okCancel, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
	}

	@Override
	public void init(String module, int mid)
	{
		// The module argument is not used. The tree is bound to "admin.resource" and loaded at
		// once, so categories are present before the first search.
		super.init("admin.resource", mid);
		categoriesTree.init("admin.resource", mid);
		categoriesTree.setData();
	}

	@Override
	public void setData() throws Exception
	{
		// Each check shows a message and returns without a request, which leaves the previous
		// results in the list.
		String date = this.date.getDateString();

		if (Utils.isBlankString(date)) {
			ClientUtils.showErrorMessageDialog("Выберите дату");
			return;
		}
		String categoryId = categoriesTree.getSelectedId();

		if (Utils.isBlankString(categoryId)) {
			ClientUtils.showErrorMessageDialog("Выберите категорию");
			return;
		}
		Request request = new Request();
		request.setModule(module);
		request.setAction("FreeIPResourceList");
		request.setModuleId(getModuleId());
		request.setAttribute("date", date);
		request.setAttribute("category_id", categoryId);

		// Only the attribute for the selected card is sent: rangeSize for "range", and mask for
		// either subnet choice. If no id matches, neither attribute is sent.
		if ("range".equals(rangeCb.getSelectedId())) {
			request.setAttribute("rangeSize", String.valueOf(rangeSize.getValue()));
			// The parsed value is written back so the field shows exactly the number that was
			// sent.
			rangeSize.setText(String.valueOf(rangeSize.getValue()));
		} else if ("mask1".equals(rangeCb.getSelectedId())) {
			int mask = 32 - Long.numberOfTrailingZeros(maskMask.getIPValue());
			request.setAttribute("mask", String.valueOf(mask));
		} else if ("mask2".equals(rangeCb.getSelectedId())) {
			// For this card the number is sent directly as the prefix length, with no conversion.
			request.setAttribute("mask", String.valueOf(mask2Mask.getValue()));
			mask2Mask.setText(String.valueOf(mask2Mask.getValue()));
		}
		Document doc = getDocument(request);

		if (ClientUtils.checkStatus(doc)) {
			// The list and the count label change only when the server reports success.
			ClientUtils.buildList(result, resultModel, XMLUtils.selectElement(doc, "//list"));
			countLabel.setText(String.valueOf(resultModel.getSize()));
		}
	}

	public void setDate(Calendar date)
	{
		this.date.setDateCalendar(date);
	}

	public Calendar getDate()
	{
		return date.getDateCalendar();
	}

	public String[] getIPs()
	{
		// Reads the hostMin and hostMax attributes of the selected range. With no selection it
		// returns two empty strings rather than null.
		BGUListItem li = result.getSelectedValue();

		if (li != null) {
			return new String[] { (String)li.getAttribute("hostMin"), (String) li.getAttribute("hostMax") };
		}
		return new String[] { "", "" };
	}

	public void setActionListener(ActionListener value)
	{
		actionListener = value;
	}

	private void stopSelect(boolean ok)
	{
		// OK is passed on only when a date is set and a result is selected; otherwise a message is
		// shown and the listener is not called. Cancel is passed on without any checks.
		if (ok) {
			if (date.getDateCalendar() == null) {
				ClientUtils.showErrorMessageDialog("Не указана дата");
				return;
			}
			if (result.getSelectedIndex() < 0) {
				ClientUtils.showErrorMessageDialog("Не выбран адрес");
				return;
			}
			actionListener.actionPerformed(new ActionEvent(this, 0, "ok"));
		} else {
			actionListener.actionPerformed(new ActionEvent(this, 0, "cancel"));
		}
	}

	public int getMask2()
	{
		// Returns the selected range's bitmask attribute parsed as an int, or 0 when nothing is
		// selected.
		BGUListItem li = result.getSelectedValue();
		if (li != null) {
			return Integer.valueOf((String)li.getAttribute("bitmask"));
		}
		return 0;
	}

	public void setOnlyNets(boolean onlyNets)
	{
		this.onlyNets = onlyNets;
		// The combo is rebuilt at once, so the set of choices changes even after the panel is
		// shown.
		buildRangeCmb();
	}

	private void buildRangeCmb()
	{
		// Clearing first stops repeated calls from duplicating items. In both modes "mask2" is
		// added before "mask1".
		rangeCb.removeAllItems();
		if (!onlyNets) {
			rangeCb.addItem(new ComboBoxItem("range", "Диапазон"));
		}
		rangeCb.addItem(new ComboBoxItem("mask2", "Подсеть"));
		rangeCb.addItem(new ComboBoxItem("mask1", "Подсеть (маска)"));
	}
}
