/*
 * Edits the voice tariff calculation settings of one tariff tree node, held as a single
 * semicolon-separated string. In order, its fields are the authorization-rounding flag, the free
 * threshold, the RangeList data, the rounding scale and the duration-replacement flag. getEditor
 * builds the form once and fills it from the string through loadData, and OK writes the form back
 * through serializeData and saveData. XML import and export carry the raw string unchanged in a
 * data attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.voice;

import seltevo.billing.module.common.IntTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class VoiceTariffConfigTreeNode extends DefaultTariffTreeNode
{
	private JPanel editor;
	
	private RangeList roundList = new RangeList();
	private JCheckBox useRound = new JCheckBox();
	private JCheckBox useForAuth = new JCheckBox();
	/**
	 * getLabelText is called while fields initialise, so a subclass override runs before that
	 * subclass's own fields are set.
	 */
	private JLabel view = new JLabel(getLabelText());
	private IntTextField scale = new IntTextField(7);
	private IntTextField freeLimit = new IntTextField(7);
	
	public VoiceTariffConfigTreeNode()
	{
		view.setIcon(ClientUtils.getIcon("config"));
	}
	
	@Override
	public Component getView()
	{
		return view;
	}
	
	protected String getLabelText()
	{
		return "Параметры тарификации";
	}
	
	/**
	 * Parses by position. For example, "1;30;X;2;0" turns on the auth flag, sets the threshold to
	 * 30, hands X to the range list, sets scale to 2 and leaves duration replacement off. With
	 * fewer than three parts every control gets its default, and a three-part string leaves scale
	 * and useRound as they were.
	 */
	@Override
	protected void loadData()
	{
		String data = getData();
		String[] parts = data.split(";");
		
		if (parts.length >= 3)
		{
			useForAuth.setSelected(parts[0].equals("1"));
			freeLimit.setText(parts[1]);
			roundList.setData(parts[2]);
			
			if (parts.length > 3)
				scale.setText(parts[3]);
			
			if (parts.length > 4)
				useRound.setSelected(parts[4].equals("1"));
		}
		else
		{
			useRound.setSelected(false);
			useForAuth.setSelected(false);
			freeLimit.setText("0");
			scale.setText("");
			roundList.setData("");
		}
	}
	
	/**
	 * Always writes all five fields, so a string read with three parts is saved back with five.
	 */
	@Override
	protected void serializeData()
	{
		StringBuffer result = new StringBuffer(300);
		
		result.append((useForAuth.isSelected()) ? "1" : "0");
		result.append(";");
		result.append(freeLimit.getText());
		result.append(";");
		result.append(roundList.getData());
		result.append(";");
		result.append(scale.getText());
		result.append(";");
		result.append((useRound.isSelected()) ? "1" : "0");
		
		setData(result.toString());
	}
	
	/**
	 * loadData runs only when the form is first built; later openings reuse the panel and its
	 * current widget values.
	 */
	@Override
	public Component getEditor()
	{
		if (editor == null)
		{
			loadData();
			createEditorPanel();
		}
		
		return editor;
	}
	
	private void createEditorPanel()
	{
		int gridy = 0;
		
		JPanel topPanel = new JPanel(new GridBagLayout());
		
		topPanel.add(new JLabel("Бесплатный порог:"), new GridBagConstraints(
			0, gridy, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		topPanel.add(freeLimit, new GridBagConstraints(
			1, gridy++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
		
		topPanel.add(new JLabel("Округлять стоимость до знака:"), new GridBagConstraints(
			0, gridy, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		topPanel.add(scale, new GridBagConstraints(
			1, gridy++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
		
		topPanel.add(new JLabel("Учитывать округление при авторизации:"), new GridBagConstraints(
			0, gridy, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		topPanel.add(useForAuth, new GridBagConstraints(
			1, gridy++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		topPanel.add(new JLabel("Заменять длительность на округленую:"), new GridBagConstraints(
			0, gridy, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		topPanel.add(useRound, new GridBagConstraints(
			1, gridy++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		
		// Only the ok command saves; any other command just closes the editor and refreshes the
		// tree.
		okCancel.addActionListener(e -> {
			String command = e.getActionCommand();
			
			if (command.equals("ok"))
			{
				serializeData();
				saveData();
			}
			
			tree.getViewableTree().stopEditing();
			tree.updateTree();
		});
		
		editor = new JPanel(new GridBagLayout());
		editor.setMinimumSize(new Dimension(400, 300));
		editor.setPreferredSize(new Dimension(400, 300));
		
		editor.add(topPanel, new GridBagConstraints(
			0, 0, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		editor.add(roundList, new GridBagConstraints(
			0, 1, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		
		editor.add(okCancel, new GridBagConstraints(
			0, 2, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}
	
	@Override
	protected JPanel getEditorPanel()
	{
		return (JPanel) getEditor();
	}
	
	/**
	 * Writes the stored string rather than the widgets, so unsaved edits are not exported.
	 */
	@Override
	public void serializeToXML(Element element) throws Exception
	{
		super.serializeToXML(element);
		element.setAttribute("data", getData());
		serializeChildsToXML(element);
	}
	
	/**
	 * An empty or absent data attribute keeps the node's current data, but the children are loaded
	 * either way.
	 */
	@Override
	public void loadFromXML(Element element) throws Exception
	{
		String data = element.getAttribute("data");
		
		if (data.length() > 0)
		{
			setData(String.valueOf(data));
			saveData();
		}
		
		loadChildsFromXML(element);
	}
}
