/*
 * Tariff tree node that keeps one id from the "tariff" directory under the key tariffTreeId in its
 * data hash. It shows the matching title in a label and edits the id through a combo box. init
 * must run first, because it fetches the directory that extractData, getEditorPanel and getView
 * all read. serializeData writes the combo choice into the hash, and getView re-reads the hash on
 * every call. Only the hash goes to and from XML; child nodes are neither written nor read here.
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

public class ExecuteOperatorTariffTreeNode extends DefaultTariffTreeNode {
	private static final Icon icon = ClientUtils.getIcon("link");

	/**
	 * Set in init and null until then, so every other method relies on init having run first.
	 */
	private Directory dir;
	private JPanel editor;
	private BGUComboBox<IdTitle> costMapCombo;

	private int tariffTreeId;
	private String tariffTreeTitle;

	private JLabel view;

	@Override
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<org.w3c.dom.Element>> childsArray) {
		super.init(id, mtree, type, tree, config, parent, childsArray);

		dir = getDirManager().getDirectory("tariff");
	}

	private void extractData() throws Exception {
		Map<String, String> data = getDataInHash();

		tariffTreeId = Utils.parseInt(data.get("tariffTreeId"));
		tariffTreeTitle = dir.getValue(tariffTreeId);
	}

	@Override
	protected JPanel getEditorPanel() throws Exception {
		// The panel and combo are built once and then reused; the combo's item list is filled only
		// here, on the first call.
		if (editor == null) {
			costMapCombo = new BGUComboBox<>();

			editor = new JPanel();
			editor.add(costMapCombo);

			costMapCombo.setData(dir.getItems());
		}

		// Selection runs on every call, passing the stored id to the combo so that a reopened
		// editor reflects the current value.
		Map<String, String> data = getDataInHash();
		costMapCombo.setSelectedItem(Utils.parseInt(data.get("tariffTreeId")));

		return editor;
	}

	@Override
	public Component getView() throws Exception {
		if (view == null) {
			view = new JLabel(icon, SwingConstants.LEFT);
		}

		// Re-reads the hash each time so the label follows values saved by serializeData.
		extractData();

		view.setText("Тарифицировать оператора: " + tariffTreeTitle);

		return view;
	}

	@Override
	protected void serializeData() {
		Map<String, String> data = new HashMap<>();

		data.put("tariffTreeId", String.valueOf(costMapCombo.getSelectedItem().getId()));

		setDataInHash(data);
	}

    @Override
    public void loadFromXML(Element element) {
        loadHashFromXML(element);
    }

    @Override
    public void serializeToXML(Element element) {
        serializeHashToXML(element);
    }

}
