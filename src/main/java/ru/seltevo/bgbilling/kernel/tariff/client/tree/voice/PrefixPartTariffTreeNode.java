/*
 * Edits and displays one tariff tree node that matches part of a call prefix and carries a branch
 * name, with an optional destination and zone taken from the billing directories. The node's data
 * is a key/value hash with the keys prefix, comment, dest and zone; dest and zone hold directory
 * ids, and 0 means none. loadData builds the form on first use and fills it from the hash. The OK
 * button validates the form and writes it back through serializeData and saveData, and extractData
 * turns the hash into the text shown in the tree label. XML export writes directory titles instead
 * of ids, and import maps those titles back to ids.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.voice;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class PrefixPartTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("glasses");
	
	private JPanel yesNoPanel;
	private JPanel propsPanel;
	/**
	 * Tree cell for the node; updateView rebuilds its text and init sets its icon.
	 */
	private JLabel view = new JLabel();
	
	private BGComboBox<IdTitle> destCombo;	//	направления
	private BGComboBox<IdTitle> zoneCombo;	//	зоны
	private JTextField prefixPart_TF;		//	префикс
	private JTextField comment_TF;			//	название ветки
	
	/**
	 * Both are resolved in init, and zoneDir may be null; each zone step below checks it first, so
	 * the zone row, combo and key are then skipped.
	 */
	private Directory destDir;
	private Directory zoneDir;
	
	/**
	 * Cached by extractData for updateView and serializeToXML; never null after it runs, and empty
	 * when the hash lacks the key.
	 */
	private String prefix;
	private String comment;
	
	/**
	 * Directory titles for the stored ids, empty when the id is missing or 0.
	 */
	private String destTitle;
	private String zoneTitle;
	
	/**
	 * Sets the label icon and resolves both directories once; the editor form is built later, on
	 * the first loadData.
	 */
	@Override
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer,List<Element>> nodes)
	{
		super.init(id, mtree, type, tree, config, parent, nodes);
		view.setIcon(icon);
		destDir = getDirManager().getDirectory("destinations");
		zoneDir = getDirManager().getDirectory("zones");
	}
	
	/**
	 * Rows 0 and 1 hold the prefix and branch name fields and row 2 the destination. Row 3 holds
	 * the zone only when the zone directory exists, and row 4 holds the OK and Cancel buttons
	 * across four columns.
	 */
	private void createPropsPanel() throws Exception
	{
		propsPanel = new JPanel();
		yesNoPanel = new JPanel();
		
		propsPanel.setLayout(new GridBagLayout());
		
		prefixPart_TF = new JTextField();
		comment_TF = new JTextField();
		
		prefixPart_TF.setPreferredSize(new Dimension(100, 24));
		prefixPart_TF.setMinimumSize(new Dimension(100, 24));
		comment_TF.setPreferredSize(new Dimension(100, 24));
		comment_TF.setMinimumSize(new Dimension(100, 24));
		
		propsPanel.add(new JLabel("Часть префикса:"), new GridBagConstraints(
			0, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0)
		);
		
		propsPanel.add(prefixPart_TF, new GridBagConstraints(
			1, 0, 3, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0)
		);
		
		propsPanel.add(new JLabel("Название ветки:"), new GridBagConstraints(
			0, 1, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
			
		propsPanel.add(comment_TF, new GridBagConstraints(
			1, 1, 3, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		
		destCombo = new BGComboBox<>();
		buildDirectoryCombo(destDir, destCombo);
		
		// An entry with id 0 is placed first and selected, so "-- нет --" is shown when no
		// destination is chosen; serializeData then stores 0, which extractData reads as no
		// destination.
		IdTitle di = new IdTitle();
		di.setId(0);
		di.setTitle("-- нет --");
		destCombo.insertItemAt(di, 0);
		destCombo.setSelectedIndex(0);
		
		propsPanel.add(new JLabel("Направление:"), new GridBagConstraints(
			0, 2, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
			
		propsPanel.add(destCombo, new GridBagConstraints(
			1, 2, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
		
		propsPanel.add(getDirectoryAddPanel(destDir, destCombo, true), new GridBagConstraints(
			2, 2, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		
		if (zoneDir != null)
		{
			zoneCombo = new BGComboBox<>();
			buildDirectoryCombo(zoneDir, zoneCombo);
			
			di = new IdTitle();
			di.setId(0);
			di.setTitle("-- нет --");
			zoneCombo.insertItemAt(di, 0);
			zoneCombo.setSelectedIndex(0);
			
			propsPanel.add(new JLabel("Зона:"), new GridBagConstraints(
				0, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
				
			propsPanel.add(zoneCombo, new GridBagConstraints(
				1, 3, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
			
			propsPanel.add(getDirectoryAddPanel(zoneDir, zoneCombo, true), new GridBagConstraints(
				2, 3, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		}
		
		yesNoPanel.setLayout(new GridBagLayout());
		
		JButton okButton = new JButton("ОК");
		
		okButton.addActionListener(e -> {
			okPressed();
		});
		
		JButton canceButton = new JButton("Отмена");
		
		canceButton.addActionListener(e -> {
			cancelPressed();
		});
		
		yesNoPanel.add(Box.createHorizontalStrut(4), new GridBagConstraints(
			0, 0, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		yesNoPanel.add(okButton, new GridBagConstraints(
			1, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
		
		yesNoPanel.add(canceButton, new GridBagConstraints(
			2, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		
		propsPanel.add(yesNoPanel, new GridBagConstraints(
			0, 4, 4, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
	}
	
	/**
	 * Returns the form that loadData builds; it is null until loadData has run once.
	 */
	@Override
	public Component getEditor()
	{
		return propsPanel;
	}
	
	@Override
	public Component getView()
	{
		return view;
	}
	
	/**
	 * The label is rebuilt on every data change so the tree shows the new values.
	 */
	@Override
	public void setData(String data)
	{
		super.setData(data);
		
		updateView();
	}
	
	/**
	 * Prefix and comment go on the first line, followed by destination and zone lines only when
	 * their titles exist. For example, prefix 8495 with comment city and no dest or zone gives
	 * "<html>8495 city". Any failure is shown in an error dialog rather than thrown.
	 */
	private void updateView()
	{
		try
		{
			StringBuffer html = new StringBuffer();
			
			extractData();
			
			html.append("<html>");
			html.append(prefix);
			html.append(" ");
			html.append(comment);
			
			if (Utils.notEmptyString(destTitle))
			{
				html.append("<br>Направление: ");
				html.append(destTitle);
			}
			
			if (Utils.notBlankString(zoneTitle))
			{
				html.append("<br>Зона: ");
				html.append(zoneTitle);
			}
			
			view.setText(html.toString());
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	/**
	 * Missing dest or zone ids become 0 and so select the "-- нет --" entry; missing text becomes
	 * empty.
	 */
	@Override
	protected void loadData() throws Exception
	{
		if (propsPanel == null)
		{
			createPropsPanel();
		}
		
		Map<String,String> data = getDataInHash();
		
		String prefix = data.get("prefix");
		if (prefix == null) prefix = "";
		String comment = data.get("comment");
		if (comment == null) comment = "";
		
		setDirectoryItemSelection(destCombo, Utils.parseInt(data.get("dest"), 0));
		
		if (zoneDir != null)
			setDirectoryItemSelection(zoneCombo, Utils.parseInt(data.get("zone"), 0));
		
		prefixPart_TF.setText(prefix);
		comment_TF.setText(comment);
	}
	
	/**
	 * Reverse of loadData: the selected ids, including 0 for none, and the trimmed texts replace
	 * the whole hash.
	 */
	@Override
	protected void serializeData()
	{
		Map<String,String> data = new HashMap<>();
		IdTitle di = destCombo.getSelectedItem();
		
		if (di != null)
			data.put("dest", String.valueOf(di.getId()));
		
		if (zoneDir != null)
		{
			di = zoneCombo.getSelectedItem();
			
			if (di != null)
				data.put("zone", String.valueOf(di.getId()));
		}
		
		data.put("prefix", prefixPart_TF.getText().trim());
		data.put("comment", comment_TF.getText().trim());
		
		setDataInHash(data);
	}
	
	/**
	 * A missing key or "0" leaves the title empty without consulting the directory. Any other id
	 * is parsed, with non-numbers read as 0, and resolved through getValue.
	 */
	public void extractData() throws Exception
	{
		Map<String,String> data = getDataInHash();
		
		String dest = data.get("dest");
		String zone = data.get("zone");
		
		if (dest == null) dest = "0";
		if (zone == null) zone = "0";
		
		zoneTitle = "";
		destTitle = "";
		
		if (destDir != null && !dest.equals("0"))
			destTitle = destDir.getValue(Utils.parseInt(dest, 0));
		
		if (zoneDir != null && !zone.equals("0"))
			zoneTitle = zoneDir.getValue(Utils.parseInt(zone, 0));
		
		prefix = data.get("prefix");
		if (prefix == null) prefix = "";
		comment = data.get("comment");
		if (comment == null) comment = "";
	}
	
	/**
	 * The prefix must compile as a regular expression once it is anchored with ^. For example,
	 * 49[5 fails: an error dialog appears and nothing is saved. On success the form is written to
	 * the hash, persisted and shown in the label, and then the tree is refreshed and editing
	 * closed.
	 */
	private void okPressed()
	{
		//	проверяем регулярное выражение
		try
		{
			Pattern.compile("^" + prefixPart_TF.getText());
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog("Неверное регулярное выражение!");
			return;
		}
		
		serializeData();
		saveData();
		updateView();
		tree.updateTree();
		tree.getViewableTree().stopEditing();
	}
	
	/**
	 * Discards edits by reloading the form from the stored hash before closing the editor.
	 */
	private void cancelPressed()
	{
		try
		{
			loadData();
			tree.getViewableTree().stopEditing();
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		
	}
	
	@Override
	protected JPanel getEditorPanel()
	{
		return new JPanel();
	}
	
	/**
	 * Exports titles rather than ids so the XML does not depend on directory numbering. dest and
	 * zone are written only when a title was found, while prefix and comment are always written.
	 */
	@Override
	public void serializeToXML(Element element) throws Exception
	{
		super.serializeToXML(element);
		
		extractData();
		
		if (Utils.notEmptyString(destTitle))
			element.setAttribute("dest", destTitle);
		if (Utils.notBlankString(zoneTitle))
			element.setAttribute("zone", zoneTitle);
		element.setAttribute("prefix", prefix);
		element.setAttribute("comment", comment);
		
		serializeChildsToXML(element);
	}
	
	/**
	 * Each title is looked up in its directory and added when not found, so importing creates
	 * missing entries. A destination code below 0 counts as not found, as does a zone code of 0 or
	 * below. The rebuilt hash is stored, persisted and shown before the children are loaded.
	 */
	@Override
	public void loadFromXML(Element element) throws Exception
	{
		HashMap<String,String> data = new HashMap<>(3);
		
		String destTitle = element.getAttribute("dest");
		if (destTitle.length() > 0)
		{
			int destCode = destDir.getCode(destTitle);
			if (destCode < 0)
				destCode = destDir.addValue(destTitle);
			
			data.put("dest", String.valueOf(destCode));
		}
		
		if (zoneDir != null)
		{
			String zoneTitle = element.getAttribute("zone");
			
			if (Utils.notBlankString(zoneTitle))
			{
				int zoneCode = zoneDir.getCode(zoneTitle);
				
				if (zoneCode <= 0)
					zoneCode = zoneDir.addValue(zoneTitle);
				
				data.put("zone", String.valueOf(zoneCode));
			}
		}
		
		// getAttribute yields an empty string for an absent attribute, so prefix and comment are
		// stored as empty rather than left out.
		data.put("prefix", element.getAttribute("prefix"));
		data.put("comment", element.getAttribute("comment"));
		
		setDataInHash(data);
		saveData();
		updateView();
		
		loadChildsFromXML(element);
	}
}
