/*
 * Tariff tree node that holds one operator id under the key operatorId, taken from the "operator"
 * directory, and carries child nodes beneath it. init fetches that directory, which the editor
 * combo, extractData and getView read afterwards. serializeData writes the combo choice back to
 * the hash, and getView re-reads the hash on each call to show the operator's title. XML
 * round-trips include the children as well as the hash.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

public class OperatorTariffTreeNode extends DefaultTariffTreeNode {

	private static final Icon icon = ClientUtils.getIcon("discount");

	private Directory dir;
	private JPanel editor;
	private BGUComboBox<IdTitle> costMapCombo;

	private int operatorId;
	/**
	 * Holds the operator's title despite its name; extractData fills it from the operator
	 * directory.
	 */
	private String tariffTreeTitle;

	private JLabel view;

	@Override
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config,
			TariffTreeNode parent, Map<Integer, List<org.w3c.dom.Element>> childsArray) {
		super.init(id, mtree, type, tree, config, parent, childsArray);

		dir = getDirManager().getDirectory("operator");
	}

	private void extractData() throws Exception {
		Map<String, String> data = getDataInHash();

		operatorId = Utils.parseInt(data.get("operatorId"));
		tariffTreeTitle = dir.getValue(operatorId);
	}

	@Override
	protected JPanel getEditorPanel() throws Exception {
		// Built once and reused; the combo's items are loaded from the directory only on this
		// first call.
		if (editor == null) {
			costMapCombo = new BGUComboBox<>();

			editor = new JPanel();
			editor.add(costMapCombo);

			costMapCombo.setData(dir.getItems());
		}

		Map<String, String> data = getDataInHash();
		// Selects the stored operator id each time the editor is requested, so the combo shows the
		// current value.
		costMapCombo.setSelectedItem(Utils.parseInt(data.get("operatorId")));

		return editor;
	}

	@Override
	public Component getView() throws Exception {
		if (view == null) {
			view = new JLabel(icon, SwingConstants.LEFT);
		}

		extractData();

		view.setText("Оператор: " + tariffTreeTitle);

		return view;
	}

	@Override
	protected void serializeData() {
		Map<String, String> data = new HashMap<>();

		// A fresh map holding only operatorId is passed to setDataInHash.
		data.put("operatorId", String.valueOf(costMapCombo.getSelectedItem().getId()));

		setDataInHash(data);
	}

	@Override
    public void serializeToXML(Element el) throws Exception {
        serializeHashToXML(el);
        // Children are written after the hash, the same order in which loadFromXML reads them.
        serializeChildsToXML(el);
    }

    @Override
    public void loadFromXML(Element el) throws Exception {
        loadHashFromXML(el);
        loadChildsFromXML(el);
    }
}
