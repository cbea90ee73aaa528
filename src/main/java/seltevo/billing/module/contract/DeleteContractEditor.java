/*
 * Maintains contract deletion rules of two types, by time and by sum, in one panel. The selected
 * index of the type combo box plus one gives the rule type. That type picks the table shown, the
 * table rows are read from and the server action called. setData fills both tables with
 * GetRuleTime and GetRuleMoney requests and fills the rule editor's group and status check lists
 * from lazily fetched services. newItem and editItem show the editor below the table and lock the
 * type box; ok, cancel and delete hide it and unlock it, so the type cannot change while a rule is
 * open.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar.ButtonData;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGSwingUtilites;

public class DeleteContractEditor extends BGPanel implements ActionListener
{
	/**
	 * Restore, OK, cancel and help buttons under the rule editor; their commands reach
	 * bGControlPanel_02_actionPerformed.
	 */
	private BGButtonPanelRestoreOkCancelHelp bGControlPanel_02 = new BGButtonPanelRestoreOkCancelHelp();

	//table
	private JComboBox<ComboBoxItem> servicesBox = new JComboBox<>();
	/**
	 * Shared row source: selectTableModel points it at the current type's table before editItem
	 * and reset read row vectors from it.
	 */
	private DefaultTableModel model = new DefaultTableModel();
	private BGTable tableDeleteTime = new BGTable();
	private BGTable tableDeleteMoney = new BGTable();

	/**
	 * Editor for a single rule; init, edit and okButtonClick are all told the rule type.
	 */
	private RuleEditor serviceConditionEditor = new RuleEditor();

	private JPanel topPanel = new JPanel( new GridBagLayout() );
	private JPanel editorPanel = new JPanel( new GridBagLayout() );

	private BGDialogToolBar dialogToolBar = new BGDialogToolBar();

	/**
	 * Starts on the time table, matching the first combo item; servicesBox_itemStateChanged swaps
	 * the viewport content.
	 */
	private JScrollPane jScrollPane = new JScrollPane( tableDeleteTime );
	/**
	 * Table on top, editor below; the editor half stays hidden until newItem or editItem shows it.
	 */
	private BGSplitPaneNoBorder tableAndEditorSplit = new BGSplitPaneNoBorder( JSplitPane.VERTICAL_SPLIT, jScrollPane, editorPanel, 300L );

	/**
	 * Both services stay null until their getters fetch them on first use.
	 */
	private ContractGroupService contractGroupService = null;
	private ContractStatusService contractStatusService = null;

	public DeleteContractEditor()
	{
		// A failure in jbInit is shown in a dialog and construction goes on, so the toolbar and
		// combo setup below still run.
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
		// This panel is the listener, so the toolbar buttons arrive in actionPerformed.
		dialogToolBar.setDefaultButtons( this, ButtonData.NEW_ITEM, ButtonData.COPY_ITEM, ButtonData.EDIT_ITEM, ButtonData.DELETE_ITEM, ButtonData.SEPARATOR, ButtonData.REFRESH, ButtonData.SEPARATOR );

		dialogToolBar.setOrientation( SwingConstants.HORIZONTAL );

		// item index + 1 gives the rule type: 1 - by time, 2 - by sum
		servicesBox.addItem( new ComboBoxItem( "1", "по времени" ) );
		servicesBox.addItem( new ComboBoxItem( "2", "по сумме" ) );
		servicesBox.setEnabled( true );

		// Column headers come from the inherited module document under a separate key for each
		// table.
		tableDeleteTime.setHeader( rb_name, moduleDoc, "rule_delete_time" );
		tableDeleteMoney.setHeader( rb_name, moduleDoc, "rule_delete_money" );

		editorPanel.setVisible( false );
	}

	private void jbInit() throws Exception
	{
		topPanel.add( dialogToolBar, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		topPanel.add( new JLabel( "Фильтр по типу:" ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 50, 0, 0 ), 15, 0 ) );
		topPanel.add( servicesBox, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 1 ), 0, 0 ) );

		editorPanel.add( serviceConditionEditor, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		editorPanel.add( bGControlPanel_02, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 10, 10 ), 0, 0 ) );

		this.setSize( 500, 400 );

		this.setLayout( new GridBagLayout() );
		this.add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		this.add( tableAndEditorSplit, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		// Changing the type swaps which table the scroll pane shows.
		servicesBox.addItemListener( e -> servicesBox_itemStateChanged( e ) );

		// Mouse handling on either table opens the selected rule through editItem.
		BGSwingUtilites.handleLDMouseClicked( tableDeleteTime, e -> editItem() );
		BGSwingUtilites.handleLDMouseClicked( tableDeleteMoney, e -> editItem() );

		bGControlPanel_02.addActionListener( e -> bGControlPanel_02_actionPerformed( e ) );
	}

	@Override
	public void setData() throws Exception
	{

		// One request per rule type; a table is updated only when checkStatus accepts its reply,
		// otherwise it keeps its earlier rows.
		Request request = new Request().setModule( module ).setAction( "GetRuleTime" );

		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( doc ) )
			tableDeleteTime.updateData( XMLUtils.selectNode( doc, "//table" ) );

		request = new Request().setModule( module ).setAction( "GetRuleMoney" );

		doc = getDocument( request );
		if( ClientUtils.checkStatus( doc ) )
			tableDeleteMoney.updateData( XMLUtils.selectNode( doc, "//table" ) );

		// A failure loading groups or statuses shows an error but leaves the tables loaded above
		// in place.
		try
		{
			serviceConditionEditor.getGroupCheckList().setData( getContractGroupService().contractGroupList( false, "title" ) );
			serviceConditionEditor.getStatusCheckList().setData( getContractStatusService().getStatusList( false ) );
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		// Commands other than these four, such as refresh, have no effect in this method.
		String actionCommand = e.getActionCommand();
		if( "newItem".equals( actionCommand ) )
		{
			newItem();
		}
		else if( "copyItem".equals( actionCommand ) )
		{
			copyItem();
		}
		else if( "editItem".equals( actionCommand ) )
		{
			editItem();
		}
		else if( "deleteItem".equals( actionCommand ) )
		{
			deleteItem();
		}
	}

	@Override
	public void newItem()
	{
		// Index 0 gives type 1 (time), index 1 gives type 2 (sum).
		int type = servicesBox.getSelectedIndex() + 1;
		serviceConditionEditor.init( "new", type );
		serviceConditionEditor.refresh();
		editorPanel.setVisible( true );
		// Locking the box keeps ok and reset working with the type the editor was opened for.
		servicesBox.setEnabled( false );
		// A new rule starts with no contract groups ticked.
		serviceConditionEditor.getGroupCheckList().clearSelection();
		revalidateSplit();
	}

	@Override
	public void editItem()
	{
		// Must run before the row lookup below, which reads from model.
		selectTableModel();

		int type = servicesBox.getSelectedIndex() + 1;
		int selRow = -1;
		String id = null;
		if( type == 1 )
		{
			selRow = tableDeleteTime.getSelectedRow();
			id = ClientUtils.getRowId( tableDeleteTime, "Выберите правило для редактирования", null );
		}
		else if( type == 2 )
		{
			selRow = tableDeleteMoney.getSelectedRow();
			id = ClientUtils.getRowId( tableDeleteMoney, "Выберите правило для редактирования", null );
		}

		// A null id from getRowId ends the method without opening the editor.
		if( id == null )
			return;

		// The selected row index is used directly on the model's data vector, and column 0 is
		// passed to init as the rule id; selecting the second row reads vector index 1.
		Vector<?> row = (Vector<?>)model.getDataVector().get( selRow );
		serviceConditionEditor.init( (String)row.get( 0 ), type );
		serviceConditionEditor.edit( type, row );
		editorPanel.setVisible( true );
		servicesBox.setEnabled( false );
		revalidateSplit();
	}

	@Override
	public void deleteItem()
	{
		String tcid = null;
		int type = servicesBox.getSelectedIndex() + 1;
		int selRow = -1;
		if( type == 1 )
		{
			selRow = tableDeleteTime.getSelectedRow();
			tcid = ClientUtils.getRowId( tableDeleteTime, "Выберите правило для удаления", null );
			if( tcid == null )
				return;
		}
		else if( type == 2 )
		{
			selRow = tableDeleteMoney.getSelectedRow();
			tcid = ClientUtils.getRowId( tableDeleteMoney, "Выберите правило для удаления", null );
			if( tcid == null )
				return;
		}

		// With no row selected nothing is deleted, but the editor is still closed below.
		if( selRow != -1 )
		{
			// 0 is YES_OPTION, so only Yes sends the request; No or closing the dialog skips it.
			if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить правило?", "Удаление правила", JOptionPane.YES_NO_OPTION ) == 0 )
			{
				Request request = new Request();
				request.setModule( module );
				request.setAction( type == 1 ? "DeleteRuleTime" : "DeleteRuleMoney" );
				request.setAttribute( "id", tcid );
				getDocument( request );
				// Reloads both tables so the deleted rule disappears.
				trySetData();
			}
		}
		// Runs whether or not a rule was deleted, closing any open editor and unlocking the type
		// box.
		selRow = -1;
		editorPanel.setVisible( false );
		servicesBox.setEnabled( true );
	}

	private void servicesBox_itemStateChanged( ItemEvent e )
	{
		// Keeps model in step with the newly chosen type.
		selectTableModel();

		// The viewport is cleared first so only the chosen type's table remains in it.
		jScrollPane.getViewport().removeAll();
		int type = servicesBox.getSelectedIndex() + 1;
		jScrollPane.getViewport().add( type == 1 ? tableDeleteTime : tableDeleteMoney, null );

		if( type == 1 )
		{
			jScrollPane.getViewport().add( tableDeleteTime, null );
		}
		else if( type == 2 )
		{
			jScrollPane.getViewport().add( tableDeleteMoney, null );
		}
	}

	private void selectTableModel()
	{
		// With nothing selected the index is -1, giving type 0, and model is left as it was.
		int type = servicesBox.getSelectedIndex() + 1;
		if( type == 1 )
		{
			model = (DefaultTableModel)tableDeleteTime.getModel();
		}
		else if( type == 2 )
		{
			model = (DefaultTableModel)tableDeleteMoney.getModel();
		}
	}

	private void bGControlPanel_02_actionPerformed( ActionEvent e )
	{
		String actionCommand = e.getActionCommand();
		if( "reset".equals( actionCommand ) )
		{
			int type = servicesBox.getSelectedIndex() + 1;
			// Reset reloads the selected row into the editor through model, which selectTableModel
			// points at the table of this type; with no row selected it does nothing.
			int selRow = type == 1 ? tableDeleteTime.getSelectedRow() : tableDeleteMoney.getSelectedRow();
			selectTableModel();

			if( selRow >= 0 )
				serviceConditionEditor.edit( type, (Vector<?>)model.getDataVector().get( selRow ) );
		}
		else if( "ok".equals( actionCommand ) )
		{
			int type = servicesBox.getSelectedIndex() + 1;
			// The type goes over as the string "1" or "2"; tables reload only when okButtonClick
			// returns true, while the editor closes either way.
			if( serviceConditionEditor.okButtonClick( Integer.toString( type ) ) )
			{
				trySetData();
			}
			editorPanel.setVisible( false );
			servicesBox.setEnabled( true );
		}
		else if( "cancel".equals( actionCommand ) )
		{
			servicesBox.setEnabled( true );
			editorPanel.setVisible( false );
		}
	}

	private void revalidateSplit()
	{
		// Puts the divider at 70% of the height, leaving most of the space to the table.
		tableAndEditorSplit.setDividerSize( 5 );
		tableAndEditorSplit.setDividerLocation( 0.7 );
		tableAndEditorSplit.revalidate();
	}

	/**
	 * Fetches the port once and caches it in the field; later calls return the cached instance.
	 */
	private ContractGroupService getContractGroupService()
	{
		if( contractGroupService == null )
		{
			contractGroupService = getContext().getPort( ContractGroupService.class, 0 );
		}
		return contractGroupService;
	}

	private ContractStatusService getContractStatusService()
	{
		if( contractStatusService == null )
		{
			contractStatusService = getContext().getPort( ContractStatusService.class, 0 );
		}
		return contractStatusService;
	}

}
