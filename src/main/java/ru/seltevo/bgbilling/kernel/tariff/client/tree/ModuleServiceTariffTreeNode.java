/*
 * Selects one service from the "services" directory and stores its id as the node's raw data
 * string. init looks the directory up once. getEditorPanel builds a combo of its items, loadData
 * selects the stored id (0 if unparsable), and serializeData writes the selected id back. getView
 * resolves the id to a title for the "Услуга: " label, and XML keeps the id in an sid attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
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

/**
 * Нода выбора услуги модуля
 * */
public class ModuleServiceTariffTreeNode
	extends	DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("services");

	private JPanel		propsPanel;
	/**
	 * Starts as an empty combo so the panel still has one when the directory is absent; when the
	 * directory exists, each getEditorPanel call replaces it.
	 */
	private BGComboBox<IdTitle> combo = new BGComboBox<>();
	private JLabel view = new JLabel();

	private Directory dir;
	private String serviceTitle;

	public void init(int id, int mtree, String type, TariffTree tree,
			ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> nodes)
	{
		super.init(id, mtree, type, tree, config, parent, nodes);

		dir = getDirManager().getDirectory("services");

		initView();
	}

	/**
	 * Инициализация способа отображения
	 */
	private void initView()
	{
		view.setIcon(icon);
	}
	
	@Override
	protected JPanel getEditorPanel() throws Exception
	{
		propsPanel = new JPanel();

		if( dir != null )
		{
			combo = new BGComboBox<IdTitle>(dir.getItems());
		}
		propsPanel.add(combo);
		return propsPanel;
	}

	@Override
	public Component getView() throws Exception
	{
		extractData();

		StringBuffer str = new StringBuffer();
		str.append("Услуга: ");
		str.append(serviceTitle);
		view.setText(str.toString());
		return view;
	}

	/**
	 * десериализация из данных ноды
	 */
	protected void loadData()
	{
		String data = getData();
		int sid = Utils.parseInt(data, 0);

		setDirectoryItemSelection(combo, sid);
	}

	/**
	 * записать в данные ноды id выбранной услуги
	 */
	protected void serializeData()
	{
		IdTitle di = combo.getSelectedItem();
		// With nothing selected, the existing data is left unchanged.
		if (di != null)
		{
			super.setData(String.valueOf(di.getId()));
		}
	}

	private void extractData() throws Exception
	{
		// The directory may be missing, and the id is parsed without a default, unlike
		// loadData().
		int sid = Utils.parseInt(getData());
		// Without a directory, the label reads just "Услуга: ".
		serviceTitle = dir == null ? "" : Utils.maskNull(dir.getValue(sid));
	}

	/**
	 * Сохранение ноды в XML
	 * @param el - элемент для сохранения
	 * @throws Exception
	 */
	public void serializeToXML(Element el) throws Exception
	{
		super.serializeToXML(el);
		el.setAttribute("sid", getData());

		// сохраните дочерние ноды
		serializeChildsToXML(el);
	}

	public void loadFromXML(Element el) throws Exception
	{
		// An absent sid attribute sets the data to an empty string, and saveData runs before the
		// children are loaded.
		setData(el.getAttribute("sid"));

		saveData();
		// загрузка дочерних нод
		loadChildsFromXML(el);
	}
}
