/*
 * Lets a tariff node name a handler class, chosen in a DynamicClassChooser that init restricts to
 * an interface and a superclass. The chosen name is held in className and mirrored in the hash
 * under "class". editOk copies the chooser's selection into className and then runs the base
 * handling. serializeData writes className to the hash, and extractData reloads it from there.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;

/**
 * Нода для добавления скрипта, который будет обрабатывать тарификацию
 * */
public class DynamicCodeTariffTreeNode extends DefaultTariffTreeNode
{
	/**
	 * Null until extractData, editOk or loadFromXML assigns it; getEditorPanel and serializeData
	 * call orElse on it, so one of those must run first.
	 */
	Optional<String> className;
	private DynamicClassChooser classChooser = new DynamicClassChooser(true);
	private static Icon icon = ClientUtils.getIcon("fugue/script-text");

	private JPanel editor;

	private JLabel view;

	@Override
	public void init(int id, int mtree, String type, TariffTree tree,
			ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> childsArray)
	{
		super.init(id, mtree, type, tree, config, parent, childsArray);

		this.classChooser.setIfaceName("ru.seltevo.bgbilling.kernel.tariff.server.bean.DynamicNodeHandler");
		this.classChooser.setSuperclassName("ru.seltevo.bgbilling.kernel.tariff.server.bean.DynamicNodeAdapter");
	}
	
	
	@Override
	public Component getView()
	{
		// The label is created on the first call and reused afterwards.
		if( view == null )
		{
			view = new JLabel();
			view.setIcon(icon);
		}

		extractData();
		
		view.setText("Класс=>" + className.orElse(""));
		return view;
	}

	protected JPanel getEditorPanel()
	{
		if (editor == null)
		{
			editor = new JPanel();
			editor.add(new JLabel("Скрипт обработчика:"));
			editor.add(classChooser);
		}

		// Each call reloads the chooser's class list and then reselects the current class.
		classChooser.refresh(new ClientContext("", 0, 0, "setup"));
		this.classChooser.setSelectedItem(className.orElse(""));

		Dimension d = editor.getPreferredSize();
		// Height is raised 40 pixels above the layout's preferred size and used as both minimum
		// and preferred size.
		d.setSize(d.getWidth(), d.getHeight() + 40);
		editor.setMinimumSize(d);
		editor.setPreferredSize(d);
		return editor;
	}

	
	private void extractData()
	{
		Map<String, String> data = getDataInHash();
		
		className = Optional.ofNullable(data.get("class"));
	}
	
	/**
	 * Прочитать параметры и выбрать класс в редакторе
	 * */
	protected void loadData()
	{
		extractData();
		this.classChooser.setSelectedItem(className.orElse(""));
	}

	protected void editOk()
	{
		// A null selection becomes an empty Optional and is later stored as an empty string.
		this.className = Optional.ofNullable(this.classChooser.getSelectedClass());
		super.editOk();
	}

	protected void serializeData()
	{
		Map<String, String> data = new HashMap<>();

		data.put("class", className.orElse(""));
		
		setDataInHash(data);
	}

	@Override
	public void serializeToXML(Element el) throws Exception
	{
		// className is re-read from the hash first, so the XML reflects stored data rather than an
		// unsaved chooser selection.
		extractData();
		
		super.serializeToXML(el);

		el.setAttribute("class", className.orElse(""));

		serializeChildsToXML(el);
	}

	@Override
	public void loadFromXML(Element el) throws Exception
	{
		// DOM gives an empty string for an absent attribute, so className holds "" rather than
		// being empty; serializeData then puts it in the hash before saveData.
		this.className = Optional.ofNullable(el.getAttribute("class"));

		serializeData();
		saveData();

		loadChildsFromXML(el);
	}
}
