/*
 * Represents a folder node in the tariff tree that shows "Каталог: " plus a title and edits that
 * title in one 40-column text field. The title is kept under the "folder" key of the node's hash
 * data. loadData copies it into the field, and serializeData writes the field back and refreshes
 * the label. getView re-reads the hash each time it is shown. Ordering, getName and XML use the
 * raw data string from getData, not the hash entry.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class CatalogTariffTreeNode
	extends	DefaultTariffTreeNode
{
	private JPanel		propsPanel;
	private JTextField	textField;
	private String		folderTitle;
	
	/**
	 * Single label returned by getView; its text is rewritten on every call, so it always reflects
	 * the current hash value.
	 */
	protected JLabel view = new JLabel();

	public CatalogTariffTreeNode()
	{
		super();
		propsPanel = new JPanel();
		view.setIcon(ClientUtils.getIcon("folder.png"));

		textField = new JTextField(40);
		propsPanel.add(textField);
	}

	@Override
	protected JPanel getEditorPanel()
	{
		return propsPanel;
	}
	
	@Override
	public Component getView()
	{
		updateView();
		return view;
	}

	/**
	 * Записать параметры в ghash
	 * */
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>(2);
		
		data.put("folder", textField.getText());
		
		setDataInHash(data);
		updateView();
	}

	/**
	 * Прочитать параметры из ghash
	 * */
	protected void loadData()
	{
		Map<String, String> data = getDataInHash();
		
		String folderTitle = data.get("folder");
		// A missing key shows an empty field instead of null text.
		if (folderTitle == null)
		{
			folderTitle = "";
		}
		
		textField.setText(folderTitle);
	}

	@Override
	public int compareTo(Object o)
	{
		// A non-catalog argument keeps -1, so a catalog sorts before it; two catalogs are ordered
		// lexically by their raw data strings.
		int r = -1;
		if (o instanceof CatalogTariffTreeNode)
		{
			String catName = ((CatalogTariffTreeNode)o).getData();  
			r = getData().compareTo(catName);
		}
		return r;
	} 
	
	public String getName()
	{
		return getData();
	}
	
	@Override
	public void serializeToXML(Element el) throws Exception
	{
		el.setAttribute("title", getName());
		serializeChildsToXML(el);
	}

	@Override
	public void loadFromXML(Element el) throws Exception
	{
		String title = el.getAttribute("title");
		// The title attribute becomes the raw data string directly, and saveData runs before the
		// children are read.
		setData(title);
		saveData();
		loadChildsFromXML(el);
	}

	/**
	 * Обновить содержимое отображения
	 * */
	private void updateView()
	{
		extractData();
		view.setText("Каталог: "+this.folderTitle);
	}
	
	private void extractData()
	{
		Map<String, String> data = getDataInHash();

		this.folderTitle = data.get("folder");
		// Same null handling as loadData, so the label reads "Каталог: " with nothing after it
		// when no folder is stored.
		if (this.folderTitle == null)
		{
			this.folderTitle = "";
		}
	}

}
