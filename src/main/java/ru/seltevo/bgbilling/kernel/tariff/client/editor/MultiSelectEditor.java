/*
 * Swing panel for choosing a subset of IdTitle items, with a selected list on the left, an
 * available list on the right, arrow buttons between them and an optional OR/AND mode row. The
 * constructor starts with every item available. setSelect splits items by a string of ids, and
 * getSelect reads the ids back from the selected view. selectItems and availableItems back the two
 * BGUList views, so every change to them is followed by setData.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class MultiSelectEditor<T extends IdTitle> extends JPanel {

	private List<T> items; //список всех значений в исходном порядке
	private List<T> selectItems; //список выбранных
	private List<T> availableItems; //список доступных
	private BGUList<T> selectList;
	private BGUList<T> availableList;
	/**
	 * Holds the two mode buttons so that only one is selected; the buttons join it only when
	 * getModePanel runs.
	 */
	private ButtonGroup modeButtonGroup = new ButtonGroup();
	private JRadioButton orButton = new JRadioButton("ИЛИ");
	private JRadioButton andButton = new JRadioButton("И");

	public MultiSelectEditor(List<T> items)
	{
		this(items, false );
	}

	/**
	 * @param items полный список значений
	 * @param showModePanel показать панель режимов И / ИЛИ
	 */
	public MultiSelectEditor(List<T> items, boolean showModePanel)
	{
		super(new GridBagLayout());
		this.items = items;

		selectItems = new ArrayList<T>();
		selectList = new BGUList<T>();

		availableItems = new ArrayList<T>();
		// A copy, so moving entries between the working lists never alters items, which setSelect
		// uses to rebuild both lists in their original order.
		availableItems.addAll(items);
		availableList = new BGUList<T>();
		availableList.setData(availableItems);

		add(new JLabel("Выбранные:"), new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
				GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		add(BGSwingUtilites.wrapScrollPane(selectList,300,200), new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,
				GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

		add(getAddDeletePanel(), new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.WEST,
				GridBagConstraints.BOTH,new Insets(0,5,0,5),0,0));

		add(new JLabel("Доступные:"), new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.WEST,
				GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		add(BGSwingUtilites.wrapScrollPane(availableList,300,200), new GridBagConstraints(2,1,1,1,0,0,GridBagConstraints.WEST,
				GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

		// getMode and setMode rely on this panel, because getModePanel is what puts the buttons in
		// the group and selects OR.
		if(showModePanel)
		{
			add(getModePanel(),new GridBagConstraints(0,2,3,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,0,0,0),0,0));
		}
	}

	private JPanel getModePanel()
	{
		andButton.setActionCommand("and");
		modeButtonGroup.add(andButton);
		orButton.setActionCommand("or");
		modeButtonGroup.add(orButton);
		// OR stays the mode until setMode is called.
		orButton.setSelected(true);
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Режим: "),new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		panel.add(orButton,new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		panel.add(andButton,new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

		return panel;
	}

	private JPanel getAddDeletePanel()
	{
		JButton addButton = new JButton(ClientUtils.getIcon("arrow_left"));
		// The left arrow moves the highlighted available entries into the selected list; add=true
		// tells moveIdTitle that to is the selected list.
		addButton.addActionListener(e->moveIdTitle(true,availableItems,selectItems,availableList.getSelectedValuesList()));
		JButton deleteButton = new JButton(ClientUtils.getIcon("arrow_right"));
		deleteButton.addActionListener(e->moveIdTitle(false,selectItems,availableItems,selectList.getSelectedValuesList()));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(addButton,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(deleteButton,new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * Puts each chosen entry in front of the first entry in to whose title compares greater, so a
	 * title-sorted target stays sorted: moving B into [A, C] gives [A, B, C]. An equal title goes
	 * after the existing one. The entry is then removed from from, and both views are refreshed,
	 * with add deciding which list backs which view.
	 */
	private void moveIdTitle(boolean add, List<T> from, List<T> to, List<T> selectList)
	{
		for(T idTitle : selectList)
		{
			boolean inserted = false;
			for(int index = 0; index < to.size(); index++)
			{
				T toIdTitle = to.get(index);
				// String.compareTo is case-sensitive, so uppercase titles sort before lowercase
				// ones.
				if(toIdTitle.getTitle().compareTo(idTitle.getTitle()) > 0)
				{
					to.add(index,idTitle);
					inserted = true;
					break;
				}
			}
			if(!inserted)
				to.add(idTitle);
			from.remove(idTitle);
		}
		this.selectList.setData(add ? to : from);
		this.availableList.setData(add ? from : to);
	}

	public void setMode(String mode)
	{
		// Each button is selected when its action command, or or and, equals mode.
		orButton.setSelected(orButton.getActionCommand().equals(mode));
		andButton.setSelected(andButton.getActionCommand().equals(mode));
	}

	public String getMode()
	{
		// Returns and or or, the action command of the selected button.
		return modeButtonGroup.getSelection().getActionCommand();
	}

	/**
	 * Rebuilds both working lists from items in their original order, which drops any title
	 * sorting done by moveIdTitle; items whose id occurs in selectedIds become selected, and ids
	 * with no matching item are ignored.
	 */
	public void setSelect(String selectedIds)
	{
		selectItems.clear();
		availableItems.clear();

		List<Integer> ids = Utils.toIntegerList(selectedIds);

		for(T idTitle : items)
		{
			if(ids.contains(idTitle.getId()))
			{
				selectItems.add(idTitle);
			}
			else
			{
				availableItems.add(idTitle);
			}
		}
		selectList.setData(selectItems);
		availableList.setData(availableItems);
	}

	public String getSelect()
	{
		List<Integer> ids = new ArrayList<Integer>();
		// Ids are read from the selected view's model in the order shown, not from selectItems,
		// and Utils.toString joins them.
		Enumeration<T> enumeration = selectList.getModel().elements();
		while(enumeration.hasMoreElements())
		{
			ids.add(enumeration.nextElement().getId());
		}
		return Utils.toString(ids);
	}
}
