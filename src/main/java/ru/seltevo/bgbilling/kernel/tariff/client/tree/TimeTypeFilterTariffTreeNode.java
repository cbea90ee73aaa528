/*
 * Filters a tariff tree branch by one entry of the "time_type" directory, stored under the
 * "time_type" key of the node data. extractData turns that key into an id and a display title. The
 * lazily built combo edits the value, and the label, loadData and XML export read it. XML import
 * resolves the title attribute back to a directory code, adding the title to the directory when
 * absent.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class TimeTypeFilterTariffTreeNode extends DefaultTariffTreeNode {
	private static final Icon icon = ClientUtils.getIcon( "time" );
	
	private Directory timeTypeDir;
	private JLabel view;
	private JPanel editorPanel;
	private String timeTypeTitle;
	private int timeTypeId;
	
	private BGComboBox<IdTitle> timeTypeCombo;
	
	@Override
	public void init(int id, int mtree, String type, TariffTree tree,
			ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> childsArray) {
		super.init(id, mtree, type, tree, config, parent, childsArray);
		
		// Null here is allowed by extractData, which then shows "???" as the title.
		timeTypeDir = getDirManager().getDirectory("time_type");
	}
	
	@Override
	protected JPanel getEditorPanel() throws Exception {		
		// Built once, on first request. timeTypeCombo exists only after this, and loadData and
		// serializeData use it.
		if(editorPanel == null) {
			editorPanel = new JPanel();
			timeTypeCombo = new BGComboBox<IdTitle>();
			buildDirectoryCombo(timeTypeDir, timeTypeCombo);							
			// Puts IdTitle.NO_SELECT first in the combo, ahead of the directory entries.
			timeTypeCombo.insertItemAt(IdTitle.NO_SELECT, 0);
			
			editorPanel.add(new JLabel("Тип времени: "));
			editorPanel.add(timeTypeCombo);
		}
		return editorPanel;
	}

	@Override
	public Component getView() throws Exception {
		// Re-read on each call, so the label shows the stored value rather than the current combo
		// choice.
		extractData();
		
		if(view == null) {
			view = new JLabel(icon, JLabel.LEFT);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Тип времени: ");
		sb.append(timeTypeTitle);
		view.setText(sb.toString());
		return view;
	}
	
	@Override
	protected void loadData() throws Exception {
		extractData();
		setDirectoryItemSelection(timeTypeCombo, timeTypeId);
	}
	
	@Override
	protected void serializeData() {
		Map<String, String> data = new HashMap<>();
		String timeRange = String.valueOf(getIdFromDirectoryCombo(timeTypeCombo));
		// The chosen directory id is kept under "time_type", the only key this node writes.
		data.put("time_type", timeRange);
		setDataInHash(data);
	}
	
	private void extractData() throws Exception {
		Map<String, String> data = getDataInHash();
		timeTypeId = Utils.parseInt(data.get("time_type"));
		// Three cases: no directory gives "???", id 0 gives an empty title, and any other id is
		// looked up. With id 0, serializeToXML writes only id="0", and a later import of that
		// element stores no type.
		if( timeTypeDir != null ) {
			if( timeTypeId == 0 ) {
				timeTypeTitle = "";
			} else {
				timeTypeTitle = Utils.maskNull(timeTypeDir.getValue(timeTypeId));
			}
		} else {
			timeTypeTitle = "???";
		}
	}
	
	@Override
	public void serializeToXML(Element el) throws Exception {
		super.serializeToXML(el);
		extractData();
		// An empty title, as for id 0, is not written; the id always is.
		if(Utils.notEmptyString(timeTypeTitle))
			el.setAttribute("title", timeTypeTitle);
		el.setAttribute("id", String.valueOf(timeTypeId));
		serializeChildsToXML(el);
	}

	@Override
	public void loadFromXML(Element el) throws Exception {
		// Only the title is used. A negative code from getCode means the directory lacks it, so
		// addValue creates it and its id is stored. Without a title an empty hash is saved.
		HashMap<String, String> data = new HashMap<String, String>(3);
		String title = el.getAttribute("title");
		if(title.length()>0) {
			int id = timeTypeDir.getCode(title);
			if(id<0) {
				id = timeTypeDir.addValue(title);
			} 
			data.put("time_type", String.valueOf(id));
		}
		setDataInHash(data);
		saveData();
		loadChildsFromXML(el);
	}
}
