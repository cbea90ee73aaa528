/*
 * Holds a free-text tariff configuration as the node's raw data string and edits it in a
 * scrollable BGConfigEditorPane. loadData copies the data into the pane and serializeData copies
 * the pane text back. Both need getEditorPanel to have run first, because the pane field is
 * created there. Every instance shows the same static label in the tree, and XML keeps the text in
 * a data attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Текстовый набор конфигурации.
 * */
public class ConfigTariffTreeNode
	extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("config");
	private static JLabel _view = new JLabel("Конфигурация тарифа");

	static {
		_view.setIcon(icon);
	}
	
	private BGConfigEditorPane config;
	
	protected JPanel getEditorPanel()
	{
		// A new pane is built on each call and replaces the one that loadData and serializeData
		// work on.
		config = new BGConfigEditorPane();
		
		JPanel propsPanel = new JPanel();
		JScrollPane prefScroll = new JScrollPane(config);
		prefScroll.setPreferredSize(new Dimension(300, 200));
		propsPanel.add(prefScroll);
		
		return propsPanel;
	}
	
	@Override
	public Component getView()
	{
		return _view;
	}

	/**
	 * Загрузка значения в редактор
	 */
	protected void loadData()
	{
		config.setText(getData());
	}

	protected void serializeData()
	{
		setData(config.getText());
	}

	public String getPrefixes()
	{
		return getData();
	}
	
	/**
	 * Сохранить настройки в XML
	 * */
	public void serializeToXML(Element el)
		throws Exception
	{
		super.serializeToXML(el);
		el.setAttribute("data", getData());
		
		serializeChildsToXML(el);
	}

	/**
	 * Загрузить настройки из XML
	 * */
	public void loadFromXML(Element el) throws Exception
	{
		String preff = el.getAttribute("data");
		// DOM returns an empty string for an absent attribute, so an empty or missing one leaves
		// the data untouched and skips saveData; children are loaded either way.
		if (preff.length() > 0)
		{
			setData(String.valueOf(preff));
	
			saveData();
		}
	
		loadChildsFromXML(el);
	}
}
