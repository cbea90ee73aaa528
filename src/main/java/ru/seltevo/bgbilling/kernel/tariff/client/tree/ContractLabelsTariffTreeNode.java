/*
 * Binds a tariff branch to a set of contract labels and groups, chosen in a MultiSelectEditor
 * together with an or/and mode. init fetches the label tree once through ContractLabelService and
 * flattens it into the labels list. That list supplies both the editor's choices and the titles
 * shown in the tree. Selected ids and the mode live in the node's hash data under STORE_KEY and
 * "mode". setData and serializeData both rebuild the HTML label, so the view follows the data.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPanelEditor;
import ru.seltevo.bgbilling.kernel.tariff.client.editor.MultiSelectEditor;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Привязка тарифа к различным меткам/группам контракта
 */
public class ContractLabelsTariffTreeNode extends DefaultTariffTreeNode
{
	/** ключ список id меток в ghash */
	private static final String STORE_KEY = "contractLabelIds";

	private static final Icon icon = ClientUtils.getIcon("fugue/category");

	private JLabel view = new JLabel();
	private MultiSelectEditor<IdTitle> labelEditor = null;

	private List<IdTitle> labels = new ArrayList<>();

	private String labelTitle;

	@Override
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> childsArray)
	{
		super.init(id, mtree, type, tree, config, parent, childsArray);

		view.setIcon(icon);

		// If the label tree cannot be fetched, the error is shown in a dialog and labels stays
		// empty, so every selected id is displayed as "#" plus the id.
		TariffPanelEditor tariffPanelEditor = (TariffPanelEditor) tree.getParent();
		try
		{
			ContractLabelService contractLabelService = tariffPanelEditor.getContext().getWebService(
					ContractLabelService.class, 0);

			ContractLabelItem contractLabelItem = contractLabelService.getContractLabelTree();
			addLabel(contractLabelItem, null);
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

	}

	private void addLabel(ContractLabelItem contractLabelItem, String prefix)
	{
		if (contractLabelItem == null)
		{
			return;
		}
		// Top-level items (parent id 0) are not selectable and only set the prefix: "Группа: " for
		// ids below 100, "Метка: " otherwise. For example, root 5 with child 12 "A" and grandchild
		// 13 "B" yields "Группа: A" for 12 and "Группа: A => B" for 13.
		if (contractLabelItem.getParentId() == 0)
		{
			prefix = contractLabelItem.getId() < 100 ? "Группа: " : "Метка: ";
		}
		else
		{
			labels.add(new IdTitle(contractLabelItem.getId(), prefix + contractLabelItem.getTitle()));
			prefix = prefix + contractLabelItem.getTitle();
		}
		String childPrefix = prefix + (contractLabelItem.getParentId() == 0 ? "" : " => ");
		List<ContractLabelItem> contractLabelItems = contractLabelItem.getChildren();
		if (contractLabelItems != null)
		{
			contractLabelItems.forEach(a -> addLabel(a, childPrefix));
		}
	}

	@Override
	public Component getView() throws Exception
	{
		return view;
	}

	@Override
	public void setData(String data)
	{
		super.setData(data);
		updateView();
	}

	private void updateView()
	{
		extractData();
		view.setText(labelTitle);
	}

	@Override
	protected JPanel getEditorPanel()
	{
		// Built once, so later calls return the same editor with its current selection.
		if (labelEditor == null)
		{
			labelEditor = new MultiSelectEditor<IdTitle>(labels, true);
		}
		return labelEditor;
	}

	@Override
	protected void loadData()
	{
		// Called only to make sure the editor exists before it is filled.
		getEditorPanel();
		labelEditor.setSelect(Utils.toString(getLabelIds()));
		labelEditor.setMode(getMode());
		
	}

	@Override
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<>();
		data.put(STORE_KEY, labelEditor.getSelect());
		// Any mode other than "or" is stored as "1"; getMode reads a missing or "0" value as or.
		data.put("mode", "or".equals(labelEditor.getMode()) ? "0" : "1");

		setDataInHash(data);
		updateView();
	}

	public void extractData()
	{
		List<Integer> labelIds = getLabelIds();

		StringBuffer str = new StringBuffer();
		if (labels != null && !labelIds.isEmpty())
		{
			// Each id becomes an indented bullet line, and lines are separated by <br> inside one
			// HTML label whose first line states the mode.
			labelIds.forEach(id -> str.append(str.length() > 0 ? "<br>" : "").append(" ").append(getLabelTitle(id)));
		}
		labelTitle = "<html>" + getLabelTitle() + "<br>" + str.toString() + "</html>";
	}

	public String getLabelTitle(int id)
	{
		// Ids not present in labels fall back to "#" plus the id.
		return "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;* " + labels.stream().filter(a -> a.getId() == id).map(IdTitle::getTitle).findFirst()
			.orElse("#" + id);
	}
	
	public List<Integer> getLabelIds()
	{
		Map<String, String> data = getDataInHash();
		List<Integer> list = Utils.toIntegerList(data.getOrDefault(STORE_KEY, ""));
		// Ids stored under the contractGroups key are shifted by 2 and appended, so a stored group
		// 3 is reported as label id 5.
		list.addAll(Utils.toIntegerList(data.getOrDefault("contractGroups", "")).stream().map(a -> a + 2).toList());
		return list;
	}

	public String getMode()
	{
		Map<String, String> data = getDataInHash();
		return data.getOrDefault("mode", "0").equals("0") ? "or" : "and";
	}

	protected String getLabelTitle()
	{
		return "Метки(группы) договора [режим: " + ("or".equals(getMode()) ? "ИЛИ" : "И") + "]: ";
	}

	@Override
	public void serializeToXML( Element el ) throws Exception
	{
		el.setAttribute( "data", getData() );
		serializeChildsToXML( el );
	}

	@Override
	public void loadFromXML( Element el ) throws Exception
	{
		String data = el.getAttribute( "data" );
		// An empty or absent data attribute keeps the current data and skips saveData.
		if( data.length() > 0 )
		{
			setData( data );
			saveData();
		}
		loadChildsFromXML( el );
	}
}
