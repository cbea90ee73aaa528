/*
 * Defines a cost adjustment made of a sign, an amount, and whether it applies per minute or per
 * session. The three values live in the node's hash data under "operation", "value" and "subject".
 * loadData pushes them into the editor widgets, serializeData reads them back, and getView formats
 * them as an HTML label. loadFromXML reads the same three keys from element attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Добавка к стоимости
 */
public class CostAdditionTariffTreeNode extends DefaultTariffTreeNode
{
	private static final Icon icon = ClientUtils.getIcon("coins_wrench");
	private JLabel view = new JLabel();

	private BGComboBox<ComboBoxItem> comboSign;
	private BGComboBox<ComboBoxItem> comboWhat;
	private FloatTextField cost = new FloatTextField();

	public CostAdditionTariffTreeNode()
	{
		super();
		view.setIcon(icon);
	}
	
	/**
	 * Базовый метод создания редактора
	 * @return Созданная панель для редактирования
	 */
	protected JPanel getEditorPanel()
	{
		// Fresh combo boxes are created on every call, so loadData and serializeData act on the
		// most recently built panel; comboWhat ids "1" and "2" are the stored subject values.
		comboSign = new BGComboBox<ComboBoxItem>();
		comboWhat = new BGComboBox<ComboBoxItem>();
		comboSign.addItem(new ComboBoxItem("+", "+"));
		comboSign.addItem(new ComboBoxItem("-", "-"));
		comboSign.setSelectedIndex(0);		
		comboWhat.addItem(new ComboBoxItem("1", "за минуту"));
		comboWhat.addItem(new ComboBoxItem("2", "за сессию"));
		
		JPanel propsPanel = new JPanel();
		propsPanel.add(comboSign);
		propsPanel.add(cost);
		propsPanel.add(comboWhat);
		
		return propsPanel;
	}

	@Override
	public Component getView()
	{
		Map<String, String> data = getDataInHash();

		StringBuilder labelText = new StringBuilder().append("<html>").append("Изменение стоимости: ");
		
		String val = data.get("operation");
		// Missing keys render as defaults: an empty hash shows "Изменение стоимости: +0.00 за
		// сессию", since any subject other than "1" is shown as per session.
		labelText.append(val != null ? val : "+");

		val = data.get("value");
		labelText.append(val != null ? val : "0.00");

		String subject = "1".equals(data.get("subject")) ? "за минуту" : "за сессию";
		labelText.append(" ").append(subject);

		labelText.append("</html>");

		view.setText(labelText.toString());
		return view;
	}

	protected void loadData()
	{
		Map<String, String> map = getDataInHash();
		cost.setText(map.get("value"));
		comboSign.setSelectedId(map.get("operation"));
		comboWhat.setSelectedId(map.get("subject"));
	}

	protected void serializeData()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("value", cost.getText());
		map.put("operation", comboSign.getSelectedId());
		map.put("subject", comboWhat.getSelectedId());
		setDataInHash(map);
	}

	@Override
	public void serializeToXML(Element el) throws Exception
	{
		// loadFromXML reads back only the value, operation and subject attributes, so anything
		// else serializeHashToXML writes is ignored on load.
		serializeHashToXML(el);
		serializeChildsToXML(el);
	}

	@Override
	public void loadFromXML(Element el) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		// Absent attributes come back from DOM as empty strings, not null, so getView then shows
		// them blank instead of using its "+" and "0.00" defaults.
		map.put("value", el.getAttribute("value"));
		map.put("operation", el.getAttribute("operation"));
		map.put("subject", el.getAttribute("subject"));
		setDataInHash(map);
		saveData();
		loadChildsFromXML(el);
	}

}
