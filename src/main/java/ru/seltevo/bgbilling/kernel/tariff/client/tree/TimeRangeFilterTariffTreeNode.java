/*
 * Filters a tariff tree branch by one entry of the "time_range" directory, stored under the
 * "time_range" key of the node data. extractData turns that key into an id and title, which the
 * view label, loadData and serializeToXML all use. XML export writes the title and id. Import uses
 * only the title: it looks the title up in the directory and adds it there when missing.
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

public class TimeRangeFilterTariffTreeNode extends DefaultTariffTreeNode {
	private static final Icon icon = ClientUtils.getIcon( "clock" );
	
	private Directory timeRangeDir;
	private JLabel view;
	private JPanel editorPanel;
	private String timeRangeTitle;
	private int timeRangeId;
	
	private BGComboBox<IdTitle> timeRangeCombo;
	
	@Override
	public void init(int id, int mtree, String type, TariffTree tree,
			ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> childsArray) {
		super.init(id, mtree, type, tree, config, parent, childsArray);
		
		// Looked up once here; extractData reads titles from it on every view, load and export.
		timeRangeDir = getDirManager().getDirectory("time_range");
	}
	
	@Override
	protected JPanel getEditorPanel() throws Exception {		
		// Built once, on first request. timeRangeCombo exists only after this, and loadData and
		// serializeData both use it.
		if(editorPanel == null) {
			editorPanel = new JPanel();
			timeRangeCombo = new BGComboBox<IdTitle>();
			buildDirectoryCombo(timeRangeDir, timeRangeCombo);							
			
			editorPanel.add(new JLabel("Диапазон: "));
			editorPanel.add(timeRangeCombo);
		}
		return editorPanel;
	}

	@Override
	public Component getView() throws Exception {
		// Reads the stored data on each call, so the label follows the last saved value, not the
		// combo.
		extractData();
		
		if(view == null) {
			view = new JLabel(icon, JLabel.LEFT);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Диапазон времени: ");
		sb.append(timeRangeTitle);
		view.setText(sb.toString());
		return view;
	}
	
	@Override
	protected void loadData() throws Exception {
		extractData();
		setDirectoryItemSelection(timeRangeCombo, timeRangeId);
	}
	
	@Override
	protected void serializeData() {
		Map<String, String> data = new HashMap<>();
		String timeRange = String.valueOf(getIdFromDirectoryCombo(timeRangeCombo));
		data.put("time_range", timeRange);
		setDataInHash(data);
	}
	
	private void extractData() throws Exception {
		Map<String, String> data = getDataInHash();
		timeRangeId = Utils.parseInt(data.get("time_range"));
		timeRangeTitle = Utils.maskNull(timeRangeDir.getValue(timeRangeId));
	}
	
	@Override
	public void serializeToXML(Element el) throws Exception {
		super.serializeToXML(el);
		extractData();
		// The title is written only when non-empty; the id is always written.
		if(Utils.notEmptyString(timeRangeTitle))
			el.setAttribute("title", timeRangeTitle);
		el.setAttribute("id", String.valueOf(timeRangeId));
		serializeChildsToXML(el);
	}

	@Override
	public void loadFromXML(Element el) throws Exception {
		// The "id" attribute is ignored. If the title is not in the directory, getCode returns a
		// negative value and addValue creates the entry, whose id is then stored. With no title
		// the hash stays empty, so the saved data has no range.
		HashMap<String, String> data = new HashMap<String, String>(3);
		String title = el.getAttribute("title");
		if(title.length()>0) {
			int id = timeRangeDir.getCode(title);
			if(id<0) {
				id = timeRangeDir.addValue(title);
			} 
			data.put("time_range", String.valueOf(id));
		}
		setDataInHash(data);
		saveData();
		loadChildsFromXML(el);
	}
}
