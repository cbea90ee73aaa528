/*
 * Edits and stores a tariff-tree filter made of a list of TimeLimits, plus an optional entry from
 * the "time_range" directory when that directory exists. The node data is a string-keyed hash:
 * keys "0", "1", … hold each limit's own data string, and "time_range" holds the chosen directory
 * id. loadData fills the list model and combo from that hash, and serializeData writes them back.
 * The editor is a card panel: a "view" card with the list, buttons, optional range combo and
 * OK/Cancel, and an "edit" card showing the TimeLimits being edited. OK serializes, saves,
 * refreshes the label and tree and ends editing. Cancel reloads the stored data.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.tariff.util.TimeLimits;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.model.IdTitle;

/**
 * Фильтр по параметрам времени
 */
public class TimeFilterTariffTreeNode extends DefaultTariffTreeNode {
	/**
	 * Switched by cardLayout between the "view" list card and the "edit" card showing one
	 * TimeLimits component.
	 */
	private JPanel _editor = new JPanel();
	private JLabel _view = new JLabel();
	/**
	 * Working copy of the limits; changes reach the node data only when serializeData runs on OK.
	 */
	private DefaultListModel<TimeLimits> _listModel = new DefaultListModel<TimeLimits>();
	private JList<TimeLimits> _limitList = new JList<TimeLimits>(_listModel);
	
	private BGComboBox<IdTitle> timeRange;
	
	private CardLayout cardLayout = new CardLayout();
	
	/** Справочник */
	private Directory timeRangesDir;
		
	@Override
	public void init(int id, int mtree, String type, TariffTree tree,
			ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> childsArray) {
		super.init(id, mtree, type, tree, config, parent, childsArray);
		
		// May be null, and then every range control, the "time_range" key and the range line in
		// the label are skipped.
		timeRangesDir = getDirManager().getDirectory("time_range");
		
		// A failure while building the editor is shown in an error dialog rather than passed on,
		// so init still completes.
		try {
			makeEditor();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	private void makeEditor() throws Exception {
		_editor.setLayout(cardLayout);
		
		JPanel listPanel = new JPanel();
		_editor.add(listPanel, "view");
		listPanel.setLayout(new GridBagLayout());
		
		JScrollPane scroll = new JScrollPane();		
		scroll.getViewport().add(_limitList);
		
		listPanel.add(scroll,  new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		JPanel editButtons = new JPanel();
		JButton addBut = new JButton("Добавить");
		JButton delBut = new JButton("Удалить");
		JButton editBut = new JButton("Редактировать");
		editButtons.add(addBut);
		editButtons.add(delBut);
		editButtons.add(editBut);
		
		// The new limit joins the list as soon as Add is pressed, before its editor card opens.
		addBut.addActionListener(e -> {
			TimeLimits tl = new TimeLimits();
			_listModel.addElement(tl);
			
			editTimeLimits(tl);
		});
		
		editBut.addActionListener( e -> editSelectedTl());
		// With nothing selected the index is -1, so nothing is removed.
		delBut.addActionListener( e -> {
			int pos = _limitList.getSelectedIndex();
			if(pos>=0) {
				_listModel.removeElementAt(pos);
			}
		});
		_limitList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==2) {
					editSelectedTl();
				}
			}
		});
				
		listPanel.add(editButtons,  new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		if(timeRangesDir != null) {
			JPanel setRangePanel = new JPanel(new GridBagLayout());
			timeRange = new BGComboBox<IdTitle>();
			buildDirectoryCombo(timeRangesDir, timeRange);
			// Entry with id 0 at the top means "no range"; updateView leaves out the range line
			// when this entry is selected.
			IdTitle di = new IdTitle();
			di.setId(0);
			di.setTitle("-- нет --");
			timeRange.insertItemAt(di, 0);
														
			JPanel dirPanel = getDirectoryAddPanel(timeRangesDir, timeRange, true);
			
			setRangePanel.add(new JLabel("Уст. диапазон: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			setRangePanel.add(timeRange, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
			setRangePanel.add(dirPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
			
			listPanel.add(setRangePanel,  new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
		}
		BGButtonPanelOkCancel yesNoPane = new BGButtonPanelOkCancel();
		
		listPanel.add(yesNoPane,  new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		
		// Order on OK matters: serializeData must copy the list into the hash before saveData
		// stores it, and updateView then rebuilds the label from the same list. Cancel reloads
		// from the stored data, dropping unsaved list changes.
		yesNoPane.addActionListener(e -> {
			String command = e.getActionCommand();
			if(command != null) {
				if(command.equals("ok")) {
					serializeData();
					saveData();
					updateView();
					tree.updateTree();
					tree.getViewableTree().stopEditing();
				} else if( command.equals("cancel") ) {
					loadData();
					tree.getViewableTree().stopEditing();
				}
			}			
		});		
	}
	
	@Override
	public void setData(String data) {
		// Rebuilds the list model and label from the newly set data.
		super.setData(data);
		loadData();
		updateView();
	}
	
	private void editSelectedTl() {
		TimeLimits tl = _limitList.getSelectedValue();
		if(tl != null) {
			editTimeLimits(tl);
		}
	}
	
	/**
	 * Starts editing tl and shows it as the "edit" card. When tl is hidden, the listener switches
	 * back to the "view" card.
	 */
	private void editTimeLimits(TimeLimits tl) {
		tl.startEdit();
		_editor.add(tl, "edit");
		cardLayout.show(_editor, "edit");
		
		tl.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				cardLayout.show(_editor, "view");
			}
		});
	}

	@Override
	protected void loadData() {
		// Keys that parse to a non-negative int become limits; "time_range" parses to -1 and is
		// skipped. For example, {"0":a, "1":b, "time_range":"3"} gives two limits and selects
		// range 3. A missing "time_range" gives 0, the "-- нет --" entry.
		_listModel.removeAllElements();
		Map<String, String> data = getDataInHash();
		
		for(String key : data.keySet()) {
			String value = data.get(key);
			if(Utils.parseInt(key, -1) >= 0 ) {
				TimeLimits tl = new TimeLimits(); 
				tl.setData(value);
				_listModel.addElement(tl);				
			}
		}
					
		if(timeRangesDir != null) {
			setDirectoryItemSelection(timeRange, Utils.parseInt(data.get("time_range"), 0));
		}
	}
	
	@Override
	protected void serializeData() {
		// Keys are rebuilt from list positions, so removing the middle of three limits saves keys
		// "0" and "1" only.
		Map<String, String> data = new HashMap<String, String>();
		for(int i=0; i<_listModel.getSize(); i++) {
			String key = String.valueOf(i);
			TimeLimits tl = _listModel.getElementAt(i);
			data.put(key, tl.getData());
		}
		if(timeRangesDir != null) {
			data.put("time_range", String.valueOf(getIdFromDirectoryCombo(timeRange)));
		}
		setDataInHash(data);
	}

	private void updateView() {
		// The buffer already starts with the heading, so each limit goes on its own <br> line
		// after it.
		StringBuffer text = new StringBuffer("<html>Набор ограничений:");
		
		int size = _listModel.getSize();
		for(int i=0; i<size; i++) {
			TimeLimits tl = _listModel.getElementAt(i);
			if(text.length()!=0) text.append("<br>");
			text.append(tl.toString());
		}
				
		if(timeRangesDir != null) {
			IdTitle di = timeRange.getSelectedItem();
			if(di.getId()!=0) {
				text.append("<br>&gt;&gt;&gt;&gt; ").append(di.getTitle());
			}
		}
		
		_view.setText(text.toString());
	}
	
	@Override
	protected JPanel getEditorPanel() {
		// The list editor is returned by getEditor directly, and this panel is left empty.
		return new JPanel();
	}

	@Override
	public Component getView() {
		return _view;
	}

	@Override
	public Component getEditor() {
		return _editor;
	}
	
	@Override
	public void serializeToXML(Element el) throws Exception {
		super.serializeToXML(el);
		// The whole serialized data string is stored in a single "data" attribute.
		el.setAttribute("data", getData());
		serializeChildsToXML(el);
	}

	@Override
	public void loadFromXML(Element el) throws Exception {
		String data = el.getAttribute("data");
		// An empty or absent "data" attribute leaves this node's data as it was, and children are
		// still loaded.
		if(data.length()>0) {
			setData(String.valueOf(data));
			saveData();
		}
		loadChildsFromXML(el);
	}
}
