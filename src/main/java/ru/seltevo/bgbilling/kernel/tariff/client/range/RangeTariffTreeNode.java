/*
 * Edits and displays one tariff tree node holding an amount with a unit, an accounting period mode
 * and a proportionality type. It can also hold an optional tariff option and an ID taken either
 * from a constant or from a tariff variable. init fills the unit choices and the option and
 * variable lists, and loadData copies the node's string map into the widgets. serializeData writes
 * the widgets back into the map, and updateView rebuilds the one-line label shown in the tree.
 * setData and loadFromXML both finish with loadData then updateView, so widgets and label follow
 * any newly stored data.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.range;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPanelEditor;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

/**
 * Tree node whose stored map uses the keys amount, type, mode, modeType, tariffOptionId,
 * tariffOptionDeactivate, labelId, idMode and tariffVarId.
 */
public class RangeTariffTreeNode extends DefaultTariffTreeNode
{
	/**
	 * Shared by every instance and loaded once when the class initializes.
	 */
	private static Icon icon;
	static {
		icon = ClientUtils.getIcon("fugue/beaker");
	}

	private JLabel _view	 = new JLabel();
	
	/**
	 * Either "const" or "var", set by loadData from the stored map and read by updateView to pick
	 * how the ID part of the label is built.
	 */
	private String idMode;
	/**
	 * Holds the two radio buttons whose action commands "const" and "var" are the values stored
	 * under idMode.
	 */
	private ButtonGroup idButtonGroup = new ButtonGroup();
	
	private Directory tariffOptionDir;
	private IntTextField amount = new IntTextField();
	private IntTextField labelField = new IntTextField();
	private BGTextField treeNodeIdField = new BGTextField();
	private BGComboBox<ComboBoxItem> _type	= new BGComboBox<>();
	private BGComboBox<ComboBoxItem> mode	= new BGComboBox<>();
	private BGComboBox<ComboBoxItem> modeType	= new BGComboBox<>();
	private BGUComboBox<TariffVar> tariffVars = new BGUComboBox<>();
	private BGUComboBox<IdTitle> tariffOptionCombo = new BGUComboBox<>();
	private JCheckBox tariffOptionDeactivate = new JCheckBox("деактивировать опцию при превышении");

	/**
	 * Mode attribute of the config type element, or "0" when the type has none; init uses it to
	 * decide which unit groups appear in _type.
	 */
	String typeMode = null;

	public RangeTariffTreeNode()
	{
		_view.setIcon( icon );

		try{

			treeNodeIdField.setEditable(false);
			treeNodeIdField.setHorizontalAlignment(SwingConstants.CENTER);

			// The tariff option combo and its deactivate checkbox only make sense for the two
			// tariff-option-period modes, ids "5" and "15", so they are enabled for those ids
			// alone.
			mode.addActionListener( (ActionEvent e) -> {
				String id = ClientUtils.getIdFromComboBox(mode);
				if( "5".equals(id) || "15".equals(id) ) {
					tariffOptionCombo.setEnabled( true );
					tariffOptionDeactivate.setEnabled( true );
				} else {
					tariffOptionCombo.setEnabled( false );
					tariffOptionDeactivate.setEnabled( false );
				}
			});

			mode.addItem( new ComboBoxItem( "1", "за учетный период"));
			mode.addItem( new ComboBoxItem( "2", "за месяц"));
			mode.addItem( new ComboBoxItem( "3", "за день"));
			mode.addItem( new ComboBoxItem( "4", "за час"));
			mode.addItem( new ComboBoxItem( "5", "за период тарифной опции"));
			mode.addItem( new ComboBoxItem( "13", "за день (без сохранения)"));
			mode.addItem( new ComboBoxItem( "14", "за час (без сохранения)"));
			mode.addItem( new ComboBoxItem( "15", "за период тарифной опции (без сохранения)"));

			modeType.addItem( new ComboBoxItem( "1", "безусловно"));
		    modeType.addItem( new ComboBoxItem( "2", "пропорционально периоду тарифа"));
		    modeType.addItem( new ComboBoxItem( "3", "пропорц. периоду тарифа (с учетом приостановленных статусов)"));
		    modeType.addItem( new ComboBoxItem( "5", "пропорционально количеству опций"));
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
	  	}
	}

	/**
	 * Lays out amount, unit and mode in one row, each placed after the previous by RELATIVE x.
	 */
	private JPanel getAmountTypeModePanel()
	{
		amount.setColumns(8);
		
		JPanel panel =new JPanel(new GridBagLayout());
		panel.add( amount, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));
		panel.add( _type, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));
		panel.add( mode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
		return panel;
	}
	
	/**
	 * Builds the "ID" box; the constant button starts selected so the group always has a selection
	 * for serializeData and editOk.
	 */
	private JPanel getTreeNodeIdPanel()
	{
		final JRadioButton idFromConst = new JRadioButton("из константы -> ");
		idFromConst.setActionCommand("const");
		idFromConst.setSelected(true);
		final JRadioButton idFromTariffVar = new JRadioButton("из переменной -> ");
		idFromTariffVar.setActionCommand("var");
		idButtonGroup.add(idFromConst);
		idButtonGroup.add(idFromTariffVar);

		// vars is filled in init, so this panel shows the variable list only when built after init
		// has run.
		tariffVars.setData(vars);
		
	    JPanel panel = new JPanel(new GridBagLayout());
	    panel.setBorder(BorderFactory.createTitledBorder(" ID диапазона "));
	    panel.add( idFromConst, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
	            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    panel.add( treeNodeIdField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
	            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
	    panel.add( idFromTariffVar, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
	            GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
	    panel.add( tariffVars, new GridBagConstraints(1, 1, 1, 1, 0, 1.0, GridBagConstraints.CENTER,
	            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
	
	    
	    return panel;
	}
	
	@Override
	public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> childsArray)
	{
		super.init(id, mtree, type, tree, config, parent, childsArray);

		try
		{
			// Default used when the config has no element for this node type.
			typeMode = "0";

			Element ref = config.getTypeElement( getType() );
			if( ref != null )
			{
				typeMode = ref.getAttribute("mode");
			}

			// Mode "2" hides the byte units and mode "1" hides the time units; any other mode
			// value adds both groups, ids 0 to 6.
			if(!typeMode.equals("2"))
			{
				_type.addItem( new ComboBoxItem( "0", "байт"));
			    _type.addItem( new ComboBoxItem( "1", "KB"));
			    _type.addItem( new ComboBoxItem( "2", "MB"));
			    _type.addItem( new ComboBoxItem( "3", "GB"));
			}

			if(!typeMode.equals("1"))
			{
				_type.addItem( new ComboBoxItem( "4", "секунд"));
			    _type.addItem( new ComboBoxItem( "5", "минут"));
			    _type.addItem( new ComboBoxItem( "6", "часов"));
			}
			
			tariffOptionDir = getDirManager().getDirectory("tariff_option");
			List<IdTitle> tariffOptionList = new ArrayList<IdTitle>(tariffOptionDir.getItems());
			// Puts the no-selection entry first so a node without an option still has a matching
			// item.
			tariffOptionList.add(0, IdTitle.NO_SELECT);
			tariffOptionCombo.setData(tariffOptionList);
			
			// Placeholder with id 0 at index 0; loadData falls back to it and editOk rejects it in
			// variable mode.
			vars.add(new TariffVar(0, "---"));
			// Variables are fetched only inside a tariff editor; otherwise the list holds just the
			// placeholder.
			if(tree.getParent() instanceof TariffPanelEditor) {
				int moduleId = getModuleId(parent);
				TariffPanelEditor tariffPanelEditor = (TariffPanelEditor)tree.getParent();
				// Asks for variables of this plan and of id 0, then keeps those of this node's
				// module or of module 0.
				vars.addAll(tariffPanelEditor.getTariffService().tariffVars(getTariffVarType(), Arrays.asList(tariffPanelEditor.getTariffPlanId(), 0)).stream()
					.filter(v -> v.getModuleId() == moduleId || v.getModuleId() == 0).collect(Collectors.toList()));
			}

		}
		catch(Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	/**
	 * Hook for the variable type passed to the tariff service; here it is null.
	 */
	protected TariffVarType getTariffVarType() {
		return null;
	}

	/**
	 * Stacks the rows top to bottom in one column via RELATIVE y.
	 */
	@Override
	protected JPanel getEditorPanel() 
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add( getAmountTypeModePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));
		panel.add( tariffOptionCombo, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
		panel.add( tariffOptionDeactivate, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
		panel.add( modeType, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
		panel.add(getTreeNodeIdPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(new JLabel("Метка для отображения в ЛК:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));
		panel.add(labelField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	@Override
	public Component getView()
	{
		return( _view );
	}

	@Override
	protected void loadData()
	{
		Map<String,String> data = getDataInHash();

		// A missing amount leaves the field's current text unchanged.
		String col = data.get("amount");
		if( col != null )
		{
			amount.setText(col);
		}

		ClientUtils.setComboBoxSelection(_type, data.get("type"));
		ClientUtils.setComboBoxSelection(mode, data.get("mode"));
		ClientUtils.setComboBoxSelection(modeType, data.get("modeType"));
		tariffOptionCombo.setSelectedItem(Utils.parseInt(data.get("tariffOptionId")));
		// Stored as "1" or "0" by serializeData, so any positive value selects the box.
		tariffOptionDeactivate.setSelected(Utils.parseInt(data.get("tariffOptionDeactivate")) > 0);
		
		// старшие 32 бита - ID дерева, младшие - ID узла
		long treeNodeId = (((long) tree.getTreeId())<<32)&0xffffffff00000000L | ((long) getId() << 32)>>>32;
		// Example: tree ID 3 and node ID 7 give 3·2^32 + 7 = 12884901895; the right shift keeps
		// the node ID as 32 unsigned bits.
		treeNodeIdField.setText(String.valueOf(treeNodeId));
		
		labelField.setText(Utils.maskNull(data.get("labelId")));

		// A node saved without idMode is treated as constant mode.
		idMode = data.getOrDefault("idMode", "const");
		int tariffVarId = Utils.parseInt(data.getOrDefault("tariffVarId", "0"), 0);
		// An unknown tariffVarId falls back to the first entry, normally the "---" placeholder; an
		// empty list leaves tariffVar null.
		tariffVar = vars.isEmpty() ? null : vars.stream().filter(v -> v.getId() == tariffVarId).findFirst().orElse(vars.get(0));
		// Selects the button whose action command matches idMode; this affects only buttons
		// already added to the group.
		idButtonGroup.getElements().asIterator().forEachRemaining(b -> {
			if(b.getActionCommand().equals(idMode)) {
				b.setSelected(true);
			}
		});
		tariffVars.setSelectedItem(tariffVar);
	}

	@Override
	protected void serializeData()
	{
		Map<String,String> data = new HashMap<String,String>();

		data.put("amount", amount.getText());
		data.put("type", ClientUtils.getIdFromComboBox(_type));
		data.put("mode", ClientUtils.getIdFromComboBox(mode));
		data.put("modeType", ClientUtils.getIdFromComboBox(modeType));
		// With no selected option the key is left out of the new map instead of written empty.
		IdTitle item = tariffOptionCombo.getSelectedItem();
		if(item != null)
			data.put("tariffOptionId", String.valueOf(item.getId()));
		data.put("tariffOptionDeactivate", tariffOptionDeactivate.isSelected() ? "1" : "0");
		data.put("labelId", labelField.getText());
		data.put("idMode", idButtonGroup.getSelection().getActionCommand());
		data.put("tariffVarId", String.valueOf(tariffVars.getSelectedItem().getId()));

		// Replaces the node's map with this new one, so keys not put above are not kept.
		setDataInHash( data );

		// Refreshes the tree label so it matches the values just stored.
		updateView();
	}

	private void updateView()
	{
		// Example: amount 100, unit MB, monthly mode, unconditional type, constant ID gives "100
		// MB per month [ID#12884901895]".
		StringBuffer sb = new StringBuffer();

		sb.append( amount.getText() );
		sb.append(" ");

		ComboBoxItem typeItem = _type.getSelectedItem();
		sb.append( typeItem.toString() );

		sb.append(" ");

		ComboBoxItem modeItem = mode.getSelectedItem();
		sb.append( modeItem.toString() );
		
		ComboBoxItem modeTypeItem = modeType.getSelectedItem();
		// Only the two period-proportional types are shown; unconditional and option-count types
		// add nothing.
		if("2".equals(modeTypeItem.getObject()) || "3".equals(modeTypeItem.getObject())) {
			sb.append(" ").append( modeTypeItem.toString() );
		}

		// Option title and the deactivate flag are shown only for the tariff-option-period modes
		// "5" and "15".
		if( "5".equals(modeItem.getObject()) || "15".equals(modeItem.getObject()) ) {
			sb.append( " " );

			IdTitle itemIdTitle = tariffOptionCombo.getSelectedItem();
			sb.append( itemIdTitle.toString() );

			if( tariffOptionDeactivate.isSelected() ) {
				sb.append( " (деактивировать при превышении)" );
			}
		}
		
		sb.append(" [ID#");
		
		if("const".equals(idMode)) {
			// Same packing as in loadData: tree ID in the high 32 bits, node ID in the low 32
			// bits.
			long treeNodeId = (((long) tree.getTreeId())<<32)&0xffffffff00000000L | ((long) getId() << 32)>>>32;
			sb.append(treeNodeId);
		} else if("var".equals(idMode)) {
			// Shows the variable title and its value, or "???" when no variable was resolved.
			sb.append(tariffVar != null ? "< " + tariffVar.getTitle() + " [" + getTariffVarValue(tariffVar) + "] >" : "???");
		}
		
		sb.append("]");

		_view.setText( sb.toString() );
	}

	/**
	 *	Устанавливает отображаемое значение
	 */
	@Override
	public void setData( String data )
	{
		super.setData( data );
		// Reload the widgets from the new data before rebuilding the label, since updateView reads
		// the widgets.
		loadData();
		updateView();
	}

	@Override
	public void serializeToXML( Element el ) throws Exception
	{
		serializeHashToXML( el );
		serializeChildsToXML( el );
	}

	@Override
	public void loadFromXML( Element el ) throws Exception
	{
		// Both the map and the children are loaded before loadData copies the map into the
		// widgets.
		loadHashFromXML( el );
		loadChildsFromXML( el );
		loadData();
		updateView();
	}
	
	@Override
	protected void editOk()
	{			
		// Variable mode with the id 0 placeholder has no real ID source, so the edit stays open
		// until a variable is chosen.
		if("var".equals(idButtonGroup.getSelection().getActionCommand()) && tariffVars.getSelectedItem().getId() == 0) {
		    ClientUtils.showErrorMessageDialog("Выберите тарифную переменную");
		    return;
		}
		
		super.editOk();
	}
}
