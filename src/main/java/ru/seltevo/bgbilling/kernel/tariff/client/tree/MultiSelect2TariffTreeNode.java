/*
 * Abstract base for nodes that pick several entries from one directory and store them as one
 * string under a hash key chosen by the subclass. Subclasses supply the key, the directory name,
 * the icon and the label. The directory is looked up lazily and cached, and the MultiSelectEditor
 * is built once from its items. getView lists the directory values of the chosen ids after the
 * label. XML holds only what super.serializeToXML writes plus children, and loadFromXML reads only
 * the children.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.editor.MultiSelectEditor;
import ru.seltevo.common.Utils;

public abstract class MultiSelect2TariffTreeNode
	extends DefaultTariffTreeNode
{
	//ключ списока в ghash
	protected abstract String getStoreKey();
	//справочник
	protected abstract String getDirName();
	// иконка нода
	protected abstract Icon getIcon();
	//текст ноды в дереве
	protected abstract String getViewLabel();
	
	private MultiSelectEditor multiSelectEditor;
	private JLabel view = new JLabel();

	private Directory dir;

	public void init(int id, int mtree, String type, TariffTree tree,
			ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> nodes)
	{
		super.init(id, mtree, type, tree, config, parent, nodes);

		initView();
	}

	/**
	 * Инициализация способа отображения
	 */
	private void initView()
	{
		view.setIcon(getIcon());
	}
	
	@Override
	public Component getView() throws Exception
	{
		Map<String, String> data = getDataInHash();

		StringBuffer str = new StringBuffer();
		// Values are joined with "; ": ids 4 and 7, mapped by the directory to A and B, give " A;
		// B" after the label.
		for (int id : Utils.toIntegerList(data.get(getStoreKey())))
		{
			str.append(str.length() > 0 ? ";" : "").append(" ").append(getValue(id));
		}
		view.setText(getViewLabel(data) + str.toString());
		return view;
	}
	
	protected Directory getDirectory()
	{
		if( dir == null )
		{
			// Cached only once a lookup returns non-null; a null result is looked up again on the
			// next call.
			dir = getDirManager().getDirectory(getDirName());
		}
		return dir;
	}

	protected String getValue(int serviceId) throws Exception
	{
		if( getDirectory() != null )
		{
			return getDirectory().getValue(serviceId);
		}
		
		// Without a directory each id is shown as "???[#id]", e.g. "???[#7]".
		return "???[#" + serviceId + "]";
	}

	@Override
	protected JPanel getEditorPanel() throws Exception
	{
		if( multiSelectEditor == null )
		{
			// Without a directory the editor gets an empty list; it is built once, so its items
			// are fixed at that moment.
			multiSelectEditor = new MultiSelectEditor<>(getDirectory() != null ? getDirectory().getItems() : Collections.emptyList());
		}
		return multiSelectEditor;
	}

	/**
	 * Protected and non-final, so a subclass can vary the label by data; this default ignores the
	 * map.
	 */
	protected String getViewLabel(Map<String, String> data)
	{
		return getViewLabel();
	}

	/**
	 * десериализация из данных ноды
	 */
	protected void loadData() throws Exception
	{
		// getEditorPanel makes sure the editor exists; a missing key passes an empty string as the
		// selection.
		MultiSelectEditor editor = (MultiSelectEditor)getEditorPanel();

		String data = getDataInHash().getOrDefault(getStoreKey(), "");
		editor.setSelect(data);
	}

	/**
	 * записать в хеш данные
	 */
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>();
		// Needs the editor created earlier by getEditorPanel or loadData.
		data.put(getStoreKey(), multiSelectEditor.getSelect());
		setDataInHash(data);
	}

	/**
	 * Сохранение ноды в XML
	 * @param element - элемент для сохранения
	 * @throws Exception
	 */
	public void serializeToXML(Element element) throws Exception
	{
		super.serializeToXML(element);
		// сохраните дочерние ноды
		serializeChildsToXML(element);
	}

	public void loadFromXML(Element element) throws Exception
	{
		// загрузка дочерних нод
		loadChildsFromXML(element);
	}

}
