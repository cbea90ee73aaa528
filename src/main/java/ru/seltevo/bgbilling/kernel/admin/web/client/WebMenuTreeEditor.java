/*
 * Builds an admin panel for web menus: a table of menus on the left and, in the center, tabs for a
 * menu-tree editor and a dashboard grid editor. Selecting a row in the menu table loads that
 * menu's tree from the web service. Clicking a tree node fills a property table from the node's
 * DOM attributes and fills an operations list from the actionOperations JSON. The property and
 * icon dialogs write those rows back as attributes and fire "changeData". propertyChange turns
 * that event into locking the menu table and enabling Save/Reset/Cancel. The fields that handlers
 * depend on (menuListModel, webMenuTree, menuItemPropertyModel, buttonPanel) stay null until
 * jbInit has built the panels.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class WebMenuTreeEditor extends BGUPanel implements PropertyChangeListener {
	/**
	 * Gives access to the web service that every load, save and delete in this panel goes through.
	 */
	private WebMenuEditor webMenuEditor;

	/**
	 * Id of the menu whose tree is loaded; Save sends the tree under this id. It stays 0 until a
	 * menu row has been loaded successfully.
	 */
	private int webMenuCurrentId = 0;

	private BGUTable webMenuTable = null;

	private WebMenuTree webMenuTree = null;
	private WebMenuListTableModel menuListModel = null;

	private MenuItemPropertyModel menuItemPropertyModel = null;
	private BGButtonPanel buttonPanel = null;

	private BGUTable table;

	/**
	 * Holds "modules" and "plugins" arrays, fetched once in getTreePanel; each entry has a name
	 * and actions, and each action has an action string and an operations array.
	 */
	private JSONObject actionOperations;
	/**
	 * Shows the operations for the module and action of the clicked tree node; setOperationList
	 * rebuilds it on every non-root node click.
	 */
	private BGUCheckList<IdTitle> operationList = new BGUCheckList<IdTitle>();

	// Редактор дашборда
	private JTabbedPane tabbedPane = new JTabbedPane();
	/**
	 * Holds the WidgetPanel cells; setGridSize clears and rebuilds it each time a grid size is
	 * picked.
	 */
	private JPanel dashboardPanel = new JPanel( new GridBagLayout() );

	public WebMenuTreeEditor(WebMenuEditor webMenuEditor) {
		this.webMenuEditor = webMenuEditor;
	}

	/**
	 * Building the west and center panels also creates the table models, the tree and the button
	 * panel that the click handlers and actions use later.
	 */
	protected void jbInit() throws Exception {
		setLayout(new BorderLayout());

		this.add( getListPanel(), BorderLayout.WEST );

		this.add( getEditorPanel(), BorderLayout.CENTER );
	}

	/**
	 * The tree editor tab is added first, so it is the tab shown initially.
	 */
	private JPanel getEditorPanel() {
		tabbedPane.add( getTreeEditorPanel(), "Редактор меню" );
		tabbedPane.add( getDashboardEditorPanel(), "Редактор панели виджетов" );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0) );

		return panel;
	}

	/**
	 * The widget list on the east side is the empty panel returned by getWidgetListPanel.
	 */
	private JPanel getDashboardEditorPanel() {
		JPanel panel = new JPanel( new BorderLayout() );

		panel.add( getDashboardPanel(), BorderLayout.CENTER );
		panel.add( getWidgetListPanel(), BorderLayout.EAST );

		return panel;
	}

	/**
	 * The top row has no vertical weight, so extra height goes to the scrolling grid beneath it.
	 */
	private JPanel getDashboardPanel() {
		JPanel panel = new JPanel( new GridBagLayout() );

		panel.add( getDashboardTopPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0) );
		panel.add( new JScrollPane( dashboardPanel ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0) );

		return panel;
	}

	/**
	 * Offers 50 sizes, rows 1 to 10 by columns 1 to 5. Each key has the form "r:c" and each label
	 * "r x c"; for example the key "3:2" is shown as "3 x 2".
	 */
	private JPanel getDashboardTopPanel() {
		List<KeyValue> gridSizeItems = new ArrayList<KeyValue>();

		for( int r = 1; r < 11; r++ ) {
			for( int c = 1; c < 6; c++ ) {
				gridSizeItems.add( new KeyValue( r + ":" + c, r + " x " + c ) );
			}
		}

		BGUComboBox<KeyValue> gridSize = new BGUComboBox<KeyValue>();
		gridSize.setData( gridSizeItems );
		// A selection change fires both DESELECTED and SELECTED events, so filtering on SELECTED
		// rebuilds the grid once per choice.
		gridSize.addItemListener( e -> { if( e.getStateChange() == ItemEvent.SELECTED ) 
			setGridSize( ((KeyValue)e.getItem()).getKey() ); } );

		JPanel panel = new JPanel( new GridBagLayout() );

		panel.add( new JLabel( "Сетка (рядов X колонок):"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0) );
		panel.add( gridSize, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0) );

		return panel;
	}

	/**
	 * Returns an empty panel with no components.
	 */
	private JPanel getWidgetListPanel() {
		return new JPanel( new GridBagLayout() );
	}

	/**
	 * Single selection keeps getSelectedRow pointing at exactly one menu, whose id is then used to
	 * load the tree.
	 */
	private JPanel getListPanel() {
		menuListModel = new WebMenuListTableModel();
		webMenuTable = new BGUTable( menuListModel );
		webMenuTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleMouseClicked(webMenuTable, (e) -> webMenuTableMouseClicked(e));

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( new BGTitleBorder( "Список меню" ) );

		panel.add(new JScrollPane(webMenuTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	/**
	 * While the table is disabled, which happens while tree edits are unsaved, clicks are ignored,
	 * so the tree cannot be replaced under pending changes. A double click first opens the edit
	 * dialog; every click then reloads the tree for the selected row.
	 */
	private void webMenuTableMouseClicked(MouseEvent event) {
		if( webMenuTable.isEnabled() ) {
			if( event.getClickCount() == 2 )
			performAction( "edit" );

			loadWebMenuTreeData();
		}
	}

	/**
	 * If webMenuDataGet throws, the lines after it do not run, so webMenuCurrentId and the tree
	 * keep the previous menu. The property table is emptied because no node of the new tree is
	 * selected yet.
	 */
	private void loadWebMenuTreeData() {
		tryCall( () -> {
			int id = menuListModel.getSelectedRow().getId();
			var treeData = webMenuEditor.getWebService().webMenuDataGet( id );
			webMenuCurrentId = id;
			webMenuTree.setEnabled( true );
			webMenuTree.setData( treeData );
			menuItemPropertyModel.setData( new ArrayList<>() );
		} );
	}

	/**
	 * All three buttons start disabled and are only enabled by propertyChange after an edit. Each
	 * button disables them again and unlocks the menu table.
	 */
	private JPanel getTreeEditorPanel() {
		buttonPanel = new BGButtonPanel( BGButtonPanel.RESET, BGButtonPanel.GLUE, new BGButtonPanel.ButtonItem( "Сохранить", "save"), BGButtonPanel.CANCEL );
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5) );
		buttonPanel.setEnabled( false );
		// Save sends the whole tree under webMenuCurrentId, so it writes to the menu that was
		// loaded, not to whichever row is selected now.
		buttonPanel.getButton( "save" ).addActionListener( e -> tryCall( () -> {
			buttonPanel.setEnabled( false );
			webMenuEditor.getWebService().webMenuDataUpdate( webMenuCurrentId, webMenuTree.getData() );
			webMenuTable.setEnabled( true );
		} ) );

		buttonPanel.getButton( BGButtonPanel.CANCEL ).addActionListener( e -> {
			webMenuTable.setEnabled( true );
			buttonPanel.setEnabled( false );
			// Cancel empties the tree instead of restoring it; the user reloads it by clicking a
			// menu row again.
			webMenuTree.setData( "" );
		} );

		buttonPanel.getButton( BGButtonPanel.RESET ).addActionListener( e -> {
			webMenuTable.setEnabled( true );
			buttonPanel.setEnabled( false );
			// Reset leaves the choice of what to restore to the tree's own reset.
			webMenuTree.reset();;
		} );

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add( getTreePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		panel.add( getRightPanel(), new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		panel.add( buttonPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	/**
	 * The tree starts empty and disabled until a menu is loaded. It reports edits to this panel
	 * through the "changeData" and "deleteData" property events.
	 */
	private JPanel getTreePanel() {
		webMenuTree = new WebMenuTree();
		webMenuTree.setData("");
		webMenuTree.setEnabled( false );
		webMenuTree.addPropertyChangeListener( "changeData", this );
		webMenuTree.addPropertyChangeListener( "deleteData", this );

		// The operations JSON and the kernel, module and plugin item lists for the tree's popup
		// menu are fetched only here, once per panel.
		tryCall( () -> {
			actionOperations = webMenuEditor.getWebService().webActionOperations();
			webMenuTree.initPopupMenu( webMenuEditor.getWebService().webMenuKernelItems(),
					webMenuEditor.getWebService().webMenuModuleItems(),
					webMenuEditor.getWebService().webMenuPluginItems() );
		} );

		webMenuTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				TreePath treePath = webMenuTree.getSelectionPath() ;
				Object selectedObject;
				// Only DefaultMutableTreeNode selections are handled; for any other node the
				// property table keeps its current rows.
				if( treePath != null && (selectedObject = treePath.getLastPathComponent()) instanceof DefaultMutableTreeNode ) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectedObject;
					// The root has no element to show, so its property table is emptied.
					if( treeNode.isRoot() ) {
						menuItemPropertyModel.setData( new ArrayList<>() );
					} else {
						Element element = ((WebMenuUserObject) treeNode.getUserObject()).getElement();
						// A "group" element with an empty key is given a key through setKey before
						// its attributes are read, so the new key appears in the table.
						if( "group".equals( element.getNodeName() ) && element.getAttribute( "key" ).isEmpty() ) {
							webMenuTree.setKey( element );
						}

						String moduleName 	= null;
						String action 		= null;
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						NamedNodeMap nodeMap = element.getAttributes();

						// Each attribute becomes a row map {title: name, value: value}. The values
						// of "action" and "moduleName" are kept to look up the allowed operations.
						for( int i=0; i<nodeMap.getLength(); i++ ) {
							Node node = nodeMap.item( i );
							Map<String, String> map = new HashMap<String, String>();
							map.put( "title", node.getNodeName() );
							map.put( "value", node.getNodeValue() );
							list.add( map );

							switch( node.getNodeName() ) {
								case "action": {
									action = node.getNodeValue();
									break;
								}

								case "moduleName": {
									moduleName = node.getNodeValue();
									break;
								}
							}
						}

						// Missing "icon" and "description" rows are added with empty values so
						// they can be edited. For example, an element with only title and action
						// attributes gets four rows: title, action, icon "", description "".
						if( !list.stream().anyMatch( item -> "icon".equals( item.get( "title" ) ) ) ) {
							Map<String, String> map = new HashMap<String, String>();
							map.put( "title", "icon" );
							map.put( "value", "" );
							list.add( map );
						}

						if( !list.stream().anyMatch( item -> "description".equals( item.get( "title" ) ) ) ) {
							Map<String, String> map = new HashMap<String, String>();
							map.put( "title", "description" );
							map.put( "value", "" );
							list.add( map );
						}

						menuItemPropertyModel.setData( list );
						setOperationList( moduleName, action );
					}
				}
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder( new BGTitleBorder( "Структура меню" ) );

		panel.add( new JScrollPane( webMenuTree ), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}


	/**
	 * Properties keep their fixed height at the top, and the operations list takes the remaining
	 * height because its weighty is 1.0.
	 */
	private JPanel getRightPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		panel.add( getPropertiesPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add( getOperationPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	private JPanel getOperationPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder( new TitledBorder( "Разрешенные операции" ) );

		panel.add( operationList, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0) );

		return panel;
	}

	/**
	 * The property rows are plain maps held by this model; the dialogs edit those same map objects
	 * and then copy them back to the tree element.
	 */
	private JPanel getPropertiesPanel() {
		menuItemPropertyModel = new MenuItemPropertyModel();
		table = new BGUTable( menuItemPropertyModel );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleLDMouseClicked(table, (e) -> tableMouseClicked(e));

		// Both minimum and preferred size are fixed at 400 by 250 so the right column keeps its
		// width beside the tree.
		Dimension dimension = new Dimension( 400, 250 );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setMinimumSize( dimension );
		panel.setPreferredSize( dimension );

		panel.setBorder( new BGTitleBorder( "Свойства" ) );

		panel.add( new JScrollPane( table ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	/**
	 * The "icon" row opens the file picker, the "description" row opens a multi-line editor, and
	 * any other row opens a single-line editor. A click without a selected row does nothing.
	 */
	private void tableMouseClicked( MouseEvent event ) {
		Map<String, String> map = menuItemPropertyModel.getSelectedRow();

		if( map != null ) {
			if( "icon".equals( map.get( "title" ) ) )
				new IconEditor( "Выбор файла с изображением", map ).open();
			else
				new PropertyTextEditor( "Редактор свойства", map, "description".equals( map.get( "title" ) ) ).open();
		}
	}

	/**
	 * Modules are searched before plugins and both results go into one list, so a module and a
	 * plugin with the same name and action would both contribute entries.
	 */
	private void setOperationList( String moduleName, String action ) {
		List<IdTitle> list = new ArrayList<IdTitle>();
		setOperationList( list, actionOperations.optJSONArray( "modules" ), moduleName, action );
		setOperationList( list, actionOperations.optJSONArray( "plugins" ), moduleName, action );
		operationList.setData( list );
	}

	/**
	 * When a node lacks moduleName or action, nothing is added, so the list ends up empty. Only
	 * the first module with a matching name and its first matching action are used. Each id is the
	 * operation's index in its array; for example, the third operation gets id 2.
	 */
	private void setOperationList( List<IdTitle> list, JSONArray actions, String moduleName, String action  ) {
		if( moduleName == null || action == null )
			return;

		for( int i=0, ilen=actions.length(); i<ilen; i++ ) {
			JSONObject module = actions.getJSONObject( i );
			if( moduleName.equals( module.optString( "name" ) ) ) {
				JSONArray moduleActions = module.optJSONArray( "actions" );
				for( int j=0, jlen=moduleActions.length(); j<jlen; j++ ) {
					JSONObject  moduleAction = moduleActions.getJSONObject( j );
					if( action.equals( moduleAction.optString( "action" ) ) ) {
						JSONArray moduleActionOperations = moduleAction.optJSONArray( "operations" );
						for( int k=0, klen=moduleActionOperations.length(); k<klen; k++) {
							JSONObject moduleActionOperation = moduleActionOperations.getJSONObject( k );
							list.add( new IdTitle( k, moduleActionOperation.optString( "title" ) ) );
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * When the event's new value equals its old value, the menu table is enabled and the buttons
	 * are disabled; when the values differ, the table is locked and Save/Reset/Cancel are enabled.
	 * "deleteData" also empties the property table, since the shown node may be the one removed.
	 */
	public void propertyChange( PropertyChangeEvent event ) {
		if( "deleteData".equals( event.getPropertyName() ) )
			menuItemPropertyModel.setData( new ArrayList<>() );

		boolean b = event.getNewValue().equals( event.getOldValue() );
		webMenuTable.setEnabled( b );
		buttonPanel.setEnabled( b == false );
	}


	//	Модель списка меню
	class WebMenuListTableModel extends BGTableModel<WebMenuItem> {
		/**
		 * The class name is passed to the base model, as MenuItemPropertyModel also does.
		 */
		public WebMenuListTableModel() {
			super( WebMenuListTableModel.class.getName() );
		}
		/**
		 * The "count" column is what the delete action checks: a menu with a non-zero count cannot
		 * be deleted.
		 */
		protected void initColumns() {
			addColumnId();
			addColumn( "V", 30, 30, 30, "default", true, new RadioButtonTableCellRenderer());
			addColumn( "Название", "title", false );
			addColumn( "Договоров", 90, 90, 90, "count", false, DecimalTableCellRenderer.INTEGER() );
		}
	}


	/**
	 * Refresh unlocks the table and reloads the list with webMenuList(true); the delete action
	 * calls refresh after a successful delete.
	 */
	@Override
	protected void initActions() {
		new BGActionRefresh( e -> {
			webMenuTable.setEnabled( true );
			menuListModel.setData( webMenuEditor.getWebService().webMenuList( true ) );
		} );

		new BGActionNew( e -> new MenuEditor( "Новое меню", new WebMenuItem() ).open() );

		new BGActionEdit( e -> showEditDialog( menuListModel, MenuEditor.class, "Редактор меню" ) );

		new BGActionDelete( e -> {
			WebMenuItem rowData = menuListModel.getSelectedRow();
			// A missing selection falls into the else branch as well, so it shows the same refusal
			// message as a menu still in use.
			if( rowData != null && rowData.getCount() == 0 ) {
				if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Вы уверены, что хотите\nудалить выделенное меню?",
								"Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
					webMenuEditor.getWebService().webMenuDataDelete( rowData.getId() );
					performAction( "refresh" );
				}
			} else {
				ClientUtils.showErrorMessageDialog( "Удаление запрещено, так как\nменю используется в договорах!" );
			}
		} );
	}

	//	Диалог добавления/изменения меню
	public class MenuEditor extends BGEditorDialog<WebMenuItem> {
		/**
		 * The dialog fields are filled from the menu item in doDialogPanel and copied back to it
		 * in doApply.
		 */
		private BGTextField webMenuTitle = new BGTextField( 30 );
		private JCheckBox webMenuDefault = new JCheckBox( "меню по умолчанию" );
		private int menuId = 0;

		public MenuEditor(String title, WebMenuItem data) {
			super(title, data);
		}

		public void doDialogPanel() {
			webMenuTitle.setText( data.getTitle() );
			webMenuDefault.setSelected( data.isDefault() );
			// Opening the dialog keeps this menu's id: 0 for a new menu, so doApply adds
			// the returned row instead of only reloading the list.
			menuId = data.getId();

			this.panel.add( new JLabel( "Название:" ), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

			this.panel.add( webMenuTitle, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

			this.panel.add( webMenuDefault, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		}

		/**
		 * A blank title keeps the dialog open by returning false. The service returns the saved
		 * item, which replaces data. For a new menu, that row is added and selected before the
		 * list reload, so loadWebMenuTreeData loads the new menu's tree.
		 */
		public boolean doApply() throws Exception {
			if( webMenuTitle.getText().trim().isBlank() ) {
				ClientUtils.showErrorMessageDialog( "Введите название меню" );
				return false;
			}

			// menuId was set when this dialog opened and belongs to this dialog alone.
			data.setId( menuId );
			data.setTitle( webMenuTitle.getText() );
			data.setDefault( webMenuDefault.isSelected() );

			tryCall( () -> {
				data = webMenuEditor.getWebService().webMenuInfoUpdate( data );

				if( menuId == 0 ) {
					menuListModel.addRow( data );
					menuListModel.setSelectedRow( data );
				}

				// The list is reloaded from the server after every save, so a changed default flag
				// on another menu is shown as well.
				menuListModel.setData( webMenuEditor.getWebService().webMenuList( true ), true );

				loadWebMenuTreeData();
			} );

			return true;
		}
	}

	//	Модель списка свойств узла дерева меню
	class MenuItemPropertyModel extends BGTableModel<Map<String, String>> {
		/**
		 * Rows are maps with the keys "title" and "value", matching the two columns below.
		 */
		public MenuItemPropertyModel() {
			super( MenuItemPropertyModel.class.getName() );
		}

		protected void initColumns() {
			// The name column is fixed at 150 pixels; the value column takes the remaining width.
			addColumn( "Название", 150, 150, 150, "title", true );
			addColumn( "Значение", "value", false );
		}
	}

	//	Диалог редактирования свойства
	class PropertyTextEditor extends BGEditorDialog<Map<String, String>> {
		/**
		 * The attribute name is shown disabled, so only the value can be changed.
		 */
		private JTextField title = new JTextField( 40 );
		private JTextField value = new JTextField( 40 );

		/**
		 * Set by the caller for the "description" row; it decides whether the value is edited in
		 * the 5-line text area or in the single-line field.
		 */
		private boolean isDescription = false;
		private JTextArea description = new JTextArea( 5, 40 );

		public PropertyTextEditor( String title, Map<String, String> data, boolean isDescription ) {
			super( title, data );
			this.isDescription = isDescription;
		}

		@Override
		public void doDialogPanel() {
			title.setEnabled( false );
			description.setMargin( new Insets( 3, 3, 3, 3 ) );

			this.panel.add( new JLabel( "Название" ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
			this.panel.add( title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

			this.panel.add( new JLabel( "Значение" ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
			if( isDescription )
				this.panel.add( new JScrollPane( description ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
			else
				this.panel.add( value, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

			this.title.setText( data.get( "title" ) );
			if( isDescription )
				description.setText( data.get( "value" ) );
			else
				value.setText( data.get( "value" ) );
		}

		@Override
		public boolean doApply() throws Exception {
			// Every row of the property table, not only the edited one, is written as an attribute
			// of the selected node's element. As a result, the empty icon and description rows
			// added on click become empty attributes. With no node selected, only the row map
			// changes.
			data.put( "value", isDescription ? description.getText() : value.getText() );

			TreePath treePath = webMenuTree.getSelectionPath() ;
			Object selectedObject;
			if( treePath != null && (selectedObject = treePath.getLastPathComponent()) instanceof DefaultMutableTreeNode ) {
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectedObject;
				Element element = ((WebMenuUserObject) treeNode.getUserObject()).getElement();

				for( Map<String, String> map : menuItemPropertyModel.getRows() )
					element.setAttribute( map.get( "title" ) , map.get( "value" ) );

				((DefaultTreeModel) webMenuTree.getModel()).reload( treeNode );

				// Fires "changeData", which reaches propertyChange and enables Save/Reset/Cancel.
				webMenuTree.fireDataChange( "changeData" );
			}

			return true;
		}
	}

	//	Диалог выбора значка
	class IconEditor extends BGEditorDialog<Map<String, String>> {
		/**
		 * The directory list comes from getIconDirs. A directory's key is passed to getIconFiles,
		 * and its value is used as the prefix of the chosen path.
		 */
		private BGUList<KeyValue> dirs = new BGUList<KeyValue>();
		private BGUList<KeyValue> files = new BGUList<KeyValue>();
		/**
		 * Whatever this field holds is applied as the icon value. Choosing a file fills it, and it
		 * can also be typed by hand.
		 */
		private JTextField path = new JTextField( 30 );
		private JLabel iconCanvas = new JLabel();

		public IconEditor( String title, Map<String, String> data ) {
			super( title, data );
		}

		public void doDialogPanel() {
			iconCanvas.setBackground( Color.WHITE );
			iconCanvas.setOpaque( true );

			this.panel.add( getPathPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

			this.panel.add( getIconPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 0, 0), 0, 0));

			tryCall( () -> {
				dirs.setData( webMenuEditor.getWebService().getIconDirs() );

				// The dirs selection listener is added after the data is set, and only if loading
				// the directories succeeded.
				dirs.addListSelectionListener( e -> setFilesList() );
			} );
		}

		private JPanel getPathPanel() {
			JPanel panel = new JPanel( new GridBagLayout() );

			panel.add( new JLabel( "Относительный путь или URL:" ), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

			panel.add( path, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

			return panel;
		}

		private JPanel getIconPanel() {
			JPanel panel = new JPanel( new GridBagLayout() );

			panel.add( getDirsPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

			panel.add( getFilesPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

			panel.add( getPreviewPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

			return panel;
		}

		private JPanel getDirsPanel() {
			dirs.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Каталог (webroot/img/*):" ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
			panel.add( BGSwingUtilites.wrapScrollPane( dirs, 200, 300 ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 10, 0), 0, 0));

			return panel;
		}

		private JPanel getFilesPanel() {
			files.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Файлы:" ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
			panel.add( BGSwingUtilites.wrapScrollPane( files, 400, 300 ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 10, 0), 0, 0));

			return panel;
		}

		private JPanel getPreviewPanel() {
			Dimension dimension = new Dimension( 300, 300 );
			iconCanvas.setMinimumSize( dimension );
			iconCanvas.setPreferredSize( dimension );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Предпросмотр:" ), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
			panel.add( iconCanvas, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0
					, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 10, 0), 0, 0));

			return panel;
		}

		/**
		 * Listeners from the previous directory are removed first. Each one captured an older
		 * keyValue, and keeping them would pile up and build paths with the wrong directory.
		 */
		private void setFilesList() {
			Stream.of( files.getListSelectionListeners() ).forEach( listener -> files.removeListSelectionListener( listener ) );

			tryCall( () -> {
				KeyValue keyValue = dirs.getSelectedValue();

				files.setData( keyValue != null ? webMenuEditor.getWebService().getIconFiles( keyValue.getKey() ) : new ArrayList<KeyValue>() );

				files.addListSelectionListener( e -> {
					KeyValue selectItem = files.getSelectedValue();

					if( selectItem != null ) {
						// The path is the directory value, a slash and the file value; for
						// example, directory "menu" with file "a.png" gives "menu/a.png".
						String fileName = keyValue.getValue() + "/" + selectItem.getValue();
						path.setText( fileName );
						// A path starting with "http" is only put in the field. Other paths are
						// downloaded into a temporary file and shown scaled to 300 by 300, the
						// same size as the preview label.
						if( !fileName.startsWith( "http" ) ) {
							tryCall( () -> {
								// Slashes are replaced because the temporary file name prefix must
								// not contain path separators.
								Path tmpPath = Files.createTempFile( fileName.replace( '/', '_' ), "" );

								DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
								TransferData transferData = (dbInfo != null) ? dbInfo.getTransferData() : null;
								transferData.downloadFile( "kernel/0/downloadWebIconFile/" + fileName, 0, 0, tmpPath.toFile() );
								ImageIcon imageIcon = new ImageIcon( tmpPath.toString() );
								Image image = imageIcon.getImage();
								Image newimg = image.getScaledInstance( 300, 300, Image.SCALE_SMOOTH );
								imageIcon = new ImageIcon( newimg );
								iconCanvas.setIcon( imageIcon );
							} );
						}
					}
				} );
			});
		}

		/**
		 * Works like PropertyTextEditor.doApply: the path text becomes this row's value, then
		 * every property row is written to the selected node's element, the node is reloaded and
		 * "changeData" is fired.
		 */
		public boolean doApply() throws Exception {
			data.put( "value", path.getText() );

			TreePath treePath = webMenuTree.getSelectionPath() ;
			Object selectedObject;
			if( treePath != null && (selectedObject = treePath.getLastPathComponent()) instanceof DefaultMutableTreeNode ) {
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectedObject;
				Element element = ((WebMenuUserObject) treeNode.getUserObject()).getElement();

				for( Map<String, String> map : menuItemPropertyModel.getRows() )
					element.setAttribute( map.get( "title" ) , map.get( "value" ) );

				((DefaultTreeModel) webMenuTree.getModel()).reload( treeNode );

				webMenuTree.fireDataChange( "changeData" );
			}

			return true;
		}
	}

	/**
	 * Declares no fields or methods.
	 */
	static class DashboardWidget {

	}

	/**
	 * One cell of the dashboard grid. Its 1-based row and column are fixed at construction, and
	 * its selected flag is flipped by selectGridCell.
	 */
	static class WidgetPanel extends JPanel {
		private final int row;
		private final int col;
		private boolean selected = false;

		public WidgetPanel( int row, int col ) {
			super( new GridBagLayout());
			this.row = row;
			this.col = col;
		}

		public boolean isSelected() {
			return selected;
		}
		public void setSelected( boolean selected ) {
			this.selected = selected;
		}

		public int getRow() {
			return row;
		}

		public int getCol() {
			return col;
		}
	}

	/**
	 * Splits a combo key "r:c" into row and column counts and builds that many cells, placed with
	 * gridx as column and gridy as row, all with equal weights. For example, "2:3" gives six cells
	 * labelled р1к1 to р2к3.
	 */
	private void setGridSize( String gridSize ) {
		dashboardPanel.removeAll();
		String[] rc = gridSize.split( ":" );
		int row = Utils.parseInt( rc[0], 1 );
		int col = Utils.parseInt( rc[1], 1 );
		for( int r=0; r<row; r++)
			for( int c=0; c<col; c++) {
				WidgetPanel panel = new WidgetPanel( r+1, c+1 );
				panel.setOpaque( false );
				panel.setBorder( BorderFactory.createDashedBorder( null, 5, 2));
				panel.add( new JLabel( "р" + (r+1) + "к" + (c+1)), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				BGSwingUtilites.handleMouseClicked( panel, (e) -> widgetPanelMouseClicked( panel, e ));

				dashboardPanel.add( panel, new GridBagConstraints(c, r, 1, 1, 1.0, 1.0
						, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			}

		dashboardPanel.getGraphics().setColor( Color.CYAN );
		dashboardPanel.getGraphics().drawRect( 10, 10, 50, 50 );

		// Revalidate is needed after removeAll and add so the layout is recomputed; repaint clears
		// the old cells.
		dashboardPanel.revalidate();
		dashboardPanel.repaint();
	}

	/**
	 * A left click toggles the cell's selection; a right click opens the popup at the click point.
	 */
	private void widgetPanelMouseClicked( WidgetPanel panel, MouseEvent event ) {
		if( SwingUtilities.isLeftMouseButton( event ) )
			selectGridCell( panel );
		else
		if (SwingUtilities.isRightMouseButton( event ))
			getPopupMenu( panel ).show( panel, event.getX(), event.getY() );;
	}

	/**
	 * The border is chosen from the state before the toggle: a cell that was selected gets the
	 * plain dashed border again, and an unselected cell gets the thicker yellow dashes.
	 */
	private void selectGridCell( WidgetPanel widgetPanel ) {
		if( widgetPanel.isSelected() )
			widgetPanel.setBorder( BorderFactory.createDashedBorder( null, 5, 2));
		else
			widgetPanel.setBorder( BorderFactory.createDashedBorder( Color.YELLOW, 15, 5));

		widgetPanel.setSelected( !widgetPanel.isSelected() );
	}

	/**
	 * A new popup is built on every right click, holding one submenu with no items.
	 */
	private JPopupMenu getPopupMenu(WidgetPanel widgetPanel ) {
		JPopupMenu popupMenu = new JPopupMenu();

		JMenu menu = new JMenu( "Объединение ячеек" );

		popupMenu.add( menu );

		return popupMenu;
	}
}
