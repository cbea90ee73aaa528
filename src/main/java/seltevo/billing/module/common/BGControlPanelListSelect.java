/*
 * Shows a scrollable list of BGUListItem entries as a check list. The checked state lives in each
 * item's own selected flag, not in the JList selection model. The CheckListener set up in the
 * constructor toggles flags on click or key press. The All, Clear and Invert buttons set, clear or
 * flip every flag. Clicks, keys and these buttons fire an "itemChange" property change. Reader
 * methods walk whatever model the list currently holds and turn the checked items into lists, an
 * int array, comma-separated strings or a bit mask.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;

/**
 * Компонента выбора значений из списка целых чисел с возможностью многократного выбора.
 */
public class BGControlPanelListSelect
	extends BGUPanel
{
	private JButton buttonInvertSelect = new JButton();
	private JButton buttonClearSelect = new JButton();
	private JButton buttonAllSelect = new JButton();
	/**
	 * Mirrors the last value given to setButtonPanelVisible, which is what isButtonPanelVisible
	 * returns.
	 */
	private boolean buttonPanelVisible = true;
	private JPanel buttonPanel = new JPanel(new GridBagLayout());
	private DefaultListModel<BGUListItem> listModel = new DefaultListModel<>();
	private JList<BGUListItem> list = new JList<>(listModel);
	/**
	 * top is the scroll pane's top inset and inset its left, right and bottom inset in jbInit.
	 */
	private int top = 0;
	private int inset = 0;

	public BGControlPanelListSelect()
	{
		// Defaults to multi-selection, a top inset of 0 and other insets of 3.
		this(false, 0, 3);
	}

	public BGControlPanelListSelect(boolean singleSelection)
	{
		this(singleSelection, 0, 3);
	}

	public BGControlPanelListSelect(int top)
	{
		this(false, top, 3);
	}

	public BGControlPanelListSelect(int top, int inset)
	{
		this(false, top, inset);
	}

	public BGControlPanelListSelect(boolean singleSelection, int top, int inset)
	{
		// These are assigned before build() because jbInit reads them for the scroll pane insets.
		this.top = top;
		this.inset = inset;
		// Any layout failure is shown in an error dialog instead of being thrown, so the panel is
		// still constructed.
		try {
			build();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		listModel.clear();
		list.setCellRenderer(new CheckListCellRenderer<>());
		// The JList itself always allows one highlighted row; multiple checks come from the item
		// flags, not from this mode.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (singleSelection) {
			new CheckListener(list) {
				@Override
				public void keyPressed(KeyEvent e) {
					if (ClientUtils.isCtrlI(e)) {
						BGUListItem id = list.getSelectedValue();
						if (id != null)
							ClientUtils.showMessageDialog("Код значения: " + id.getId(), "Код значения");
					} else {
						super.keyPressed(e);
						// Old and new values differ, so the event is always delivered, because
						// PropertyChangeSupport drops events whose old and new values are equal.
						firePropertyChange("itemChange", "1", "2");
					}
				}
				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					firePropertyChange("itemChange", "1", "2");
				}
				@Override
				protected void doCheck(int index) {
					// Index -1 (no row) and a disabled list are ignored. Checking an unchecked
					// item first clears all the others, so at most one stays checked. Clicking the
					// checked item just unchecks it, leaving none checked. The clear step fires
					// its own itemChange too.
					if (index > -1 && list.isEnabled()) {
						BGUListItem item = list.getModel().getElementAt(index);
						if (!item.isSelected()) {
							setListItemSelected(false);
						}
						item.invertSelected();
						list.repaint();
					}
				}
			};
			// Bulk buttons make no sense with one choice, so single mode hides them.
			setButtonPanelVisible(false);
		} else {
			new CheckListener(list) {
				@Override
				public void keyPressed(KeyEvent e) {
					if (ClientUtils.isCtrlI(e)) {
						BGUListItem id = list.getSelectedValue();
						if (id != null)
							ClientUtils.showMessageDialog("Код значения: " + id.getId(), "Код значения");
					} else {
						super.keyPressed(e);
						firePropertyChange("itemChange", "1", "2");
					}
				}
				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					firePropertyChange("itemChange", "1", "2");
				}
			};
		}
	}

	@Override
	protected void jbInit() throws Exception
	{
		buttonAllSelect.setActionCommand("all");
		buttonAllSelect.setMargin(new Insets(2, 2, 2, 2));
		buttonAllSelect.setText("Все");
		buttonAllSelect.addActionListener(e -> buttonAllSelect_actionPerformed(e));

		buttonClearSelect.setActionCommand("clear");
		buttonClearSelect.setMargin(new Insets(2, 2, 2, 2));
		buttonClearSelect.setText("Сброс");
		buttonClearSelect.addActionListener(e -> buttonClearSelect_actionPerformed(e));

		buttonInvertSelect.setMargin(new Insets(2, 2, 2, 2));
		buttonInvertSelect.setText("Инверт.");
		buttonInvertSelect.addActionListener(e -> buttonInvertSelect_actionPerformed(e));

		buttonPanel.add(buttonAllSelect, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		buttonPanel.add(buttonClearSelect, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		buttonPanel.add(buttonInvertSelect, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		setLayout(new GridBagLayout());
		// The scroll pane takes all spare space (weights 1,1, fill BOTH); the button row below it
		// only stretches horizontally.
		add(new JScrollPane(list), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(top, inset, inset, inset), 0, 0));
		add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
	}

	/**
	 * Sets every flag, repaints so the check marks update, and fires itemChange once for the whole
	 * batch.
	 */
	public void setListItemSelected(boolean selected)
	{
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			listModel.getElementAt(i).setSelected(selected);
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	/**
	 * Flips each flag, so with three items where only the first is checked, the last two end up
	 * checked.
	 */
	private void buttonInvertSelect_actionPerformed(ActionEvent e)
	{
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			listModel.getElementAt(i).invertSelected();
		}
		list.repaint();
		firePropertyChange("itemChange", "1", "2");
	}

	private void buttonClearSelect_actionPerformed(ActionEvent e)
	{
		setListItemSelected(false);
	}

	private void buttonAllSelect_actionPerformed(ActionEvent e)
	{
		setListItemSelected(true);
	}

	public JList<BGUListItem> getList()
	{
		return list;
	}

	public DefaultListModel<BGUListItem> getListModel()
	{
		// Returns the field while the list still uses it; otherwise any model later set on the
		// list must be a DefaultListModel, or the cast throws.
		return list.getModel() == listModel ? listModel : (DefaultListModel<BGUListItem>) list.getModel();
	}

	public List<BGUListItem> getSelectedElements()
	{
		List<BGUListItem> selectedElements = new ArrayList<>();

		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem listItem = listModel.getElementAt(i);
			// Null entries are skipped here.
			if (listItem != null && listItem.isSelected()) {
				selectedElements.add(listItem);
			}
		}

		return selectedElements;
	}

	public List<Integer> getListIds()
	{
		List<Integer> value = new ArrayList<>();
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem item = listModel.elementAt(i);
			if (item.isSelected()) {
				value.add(item.getId());
			}
		}
		return value;
	}

	public int[] getSelectedIds()
	{
		int j = 0;
		DefaultListModel<BGUListItem> listModel = getListModel();
		// The array is sized for the worst case of every item checked; j counts the checked ones
		// and copyOf trims to that. For example, five items with ids 2 and 7 checked give [2, 7].
		int[] value = new int[listModel.size()];
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem item = listModel.elementAt(i);
			if (item.isSelected()) {
				value[j++] = item.getId();
			}
		}
		return Arrays.copyOf(value, j);
	}

	public String getListValues()
	{
		StringBuilder value = new StringBuilder();
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem item = listModel.elementAt(i);
			if (item.isSelected()) {
				// The separator is added only once something is already written, giving for
				// example "3, 5".
				value.append(value.length() == 0 ? "" : ", ").append(item.getIdStr());
			}
		}
		return value.toString();
	}

	public String getListValuesByTitle()
	{
		String value = "";
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem item = listModel.elementAt(i);
			if (item.isSelected()) {
				value += (value.length() == 0 ? "" : ", ") + item.getTitle();
			}
		}
		return value;
	}

	/**
	 * Includes every item whatever its flag.
	 */
	public String getAllListValues()
	{
		String value = "";
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem item = listModel.elementAt(i);
			value += (value.length() == 0 ? "" : ", ") + item.getIdStr();
		}
		return value;
	}

	public long getValue()
	{
		long f = 0;
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem item = listModel.elementAt(i);
			if (item.isSelected()) {
				try {
					// Each checked id sets bit id, so ids 0 and 3 give 1 + 8 = 9. Java uses only
					// the low six bits of the shift count, so id 64 sets the same bit as id 0.
					f += 1L << item.getId();
				} catch (Exception e) {
				}
			}
		}
		return f;
	}

	public void setListValues(String values)
	{
		List<String> valuesList = Utils.toList(values);
		DefaultListModel<BGUListItem> listModel = getListModel();
		for (int i = 0; i < listModel.getSize(); i++) {
			BGUListItem item = listModel.elementAt(i);
			// Each item is checked exactly when its id string appears in the parsed list and
			// unchecked otherwise. No itemChange is fired, and the list repaints only while the
			// panel is visible.
			item.setSelected(valuesList.indexOf(item.getIdStr()) >= 0);
		}
		if (isVisible())
			list.repaint();
	}

	public void setButtonPanelVisible(boolean buttonPanelVisible)
	{
		this.buttonPanelVisible = buttonPanelVisible;
		buttonPanel.setVisible(buttonPanelVisible);
	}

	public boolean isButtonPanelVisible()
	{
		return buttonPanelVisible;
	}

	public void setTitledBorder1(TitledBorder titledBorder)
	{
		setBorder(titledBorder);
	}

	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// The buttons and the list follow the panel; single-mode doCheck reads list.isEnabled to
		// refuse toggles.
		buttonAllSelect.setEnabled(b);
		buttonClearSelect.setEnabled(b);
		buttonInvertSelect.setEnabled(b);
		list.setEnabled(b);
	}
}
