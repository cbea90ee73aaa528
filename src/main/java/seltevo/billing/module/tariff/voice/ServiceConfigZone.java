/*
 * Shows the geographic code tree of one zone map and lets the user assign a zone or a start or end
 * level to the selected codes, search codes, and export or import the map as XML. setData first
 * loads the zone list into the popup combo box, then streams the code tree into the shared
 * ZoneModel and expands its top node. Right-clicking the tree table opens the zone popup or one of
 * the level menus. Each pick goes to set or setLevel, which send the selected codes to the server
 * with ZoneMapItemUpdate. Every request carries the inherited id field as map_id, so the caller
 * sets it before calling setData.
 */
package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.tariff.voice.table.ZoneModel;
import seltevo.billing.module.tariff.voice.table.ZoneNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.table.tree.JTreeTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ServiceConfigZone extends BGPanel
{
	private final boolean 		load = true;

	/**
	 * Set through setTitle; setData writes it onto the tree's top node, so it must be set before
	 * setData runs.
	 */
	private  	String 			title;
	/**
	 * Bound to the tree of table in jbInit. setData reloads it, and the search walks it from its
	 * root.
	 */
	ZoneModel 					model = new ZoneModel();
	private JTreeTable 			table = new JTreeTable(model);
	/**
	 * Working list for one update: set and setLevel fill it from the selection and clear it at the
	 * end, so it is empty between calls.
	 */
	private  List<ZoneNode> 	currentNodes = new LinkedList<>();
	/**
	 * Zone editor form; jbInit builds it hidden.
	 */
	private  	JPanel 			edit = new JPanel( new GridBagLayout() );

	private      BGComboBox<ComboBoxItem> 	zone = new BGComboBox<ComboBoxItem>() ;

	/**
	 * Holds the zone items loaded by setData; it is never shown as a combo box itself, only
	 * through menu as a context popup.
	 */
	private 	 JComboBox<Object> 	menuList = new BGComboBox<Object>();
	private      BasicComboPopup 			menu ;

	private 	 JPopupMenu 			menuLevelStart = new JPopupMenu();
	private 	 JPopupMenu 			menuLevelEnd = new JPopupMenu();

	/**
	 * Source and target file for the import and export buttons.
	 */
	private      BGSelectFilePanel 	file = new BGSelectFilePanel( false);

	public ServiceConfigZone()
	{
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	private void jbInit()
	{
		// Binds the model to the tree before anything else uses the table.
		model.init( table.getTree() );
		this.setLayout( new GridBagLayout() );
		edit.setBorder(new BGTitleBorder(" Редактирование "));
		edit.add(new JLabel( "Зона" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		edit.add( zone, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		edit.setVisible( false );

		JPanel findPanel = new JPanel( new GridBagLayout() );
		BGTextField find = new BGTextField( 20 ) ;
		BGButton findButton = new BGButton("Найти") ;

		findPanel.add( find, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		findPanel.add( findButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		findPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

		ActionListener findListener  ;
		// The same listener serves the button and the text field. Each search starts from the
		// model root and uses the typed text as a code.
		findButton.addActionListener( findListener = e -> {
			String text = find.getText();
			ZoneNode root = (ZoneNode) model.getRoot();
			ZoneNode node = root.findParentNode( text );
			// expand level by level until the code itself is loaded or no deeper prefix is found
			while( node != null && !node.code.equals( text ) )
			{
				// Remembers the code found on this pass. If expanding the node and searching again
				// returns the same code, no deeper node has appeared and the loop stops instead of
				// repeating forever.
				String findedPrefix = node.code;
				// Expanding fires the will-expand listener below, which marks the node loaded so
				// the next search can see its children.
				table.getTree().expandPath( new TreePath( node.getPath() ) ) ;
				node = root.findParentNode( text );
				if( findedPrefix.equals( node.code ) )
				{
					break;
				}
			}
			if( node != null )
			{
				table.getTree().scrollPathToVisible( new TreePath( node.getPath() ) );
				// Searches again after scrolling, then expands, selects and reveals the final node
				// so its row is both open and highlighted.
				node = root.findParentNode( text );
				TreePath path = new TreePath( node.getPath() );
				table.getTree().expandPath( path );
				table.getTree().setSelectionPath( path );
				table.getTree().scrollPathToVisible( path );
			}
		} );
		// Pressing Enter in the field runs the same search as the button.
		find.addActionListener( findListener );


		this.add( findPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		this.add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		// Shares grid row 1 with the table's scroll pane; it stays hidden, so the table fills that
		// cell.
		this.add( edit, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		menuList.setMaximumRowCount( 20 );
		// Overrides configureList so the popup list shows 20 rows at once, matching the combo
		// box's maximum row count.
		menu = new BasicComboPopup( menuList ){
			@Override
			protected void configureList() {
				super.configureList();
				list.setVisibleRowCount( 20 );
			}
		};

		// The popup check runs on both press and release because platforms differ on which of the
		// two events is the popup trigger.
		table.addMouseListener( new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e)
			{
				evaluatePopup(e);
			}
			@Override
			public void mouseReleased(MouseEvent e)
			{
				evaluatePopup(e);
			}
			private void evaluatePopup(MouseEvent e)
			{
				if( e.isPopupTrigger() )
				{
					// The menu depends on the column under the pointer: columns 0 and 1 show the
					// zone list, 2 the start level, 3 the end level, and any other column shows
					// nothing.
					int c = table.getColumnModel().getColumnIndexAtX( e.getX() );
					switch( c )
					{
						case 0 :
						case 1 :
							menu.show(e.getComponent(), e.getX(), e.getY());

							break;
						case 2 :
							menuLevelStart.show(e.getComponent(), e.getX(), e.getY());
							break;
						case 3 :
							menuLevelEnd.show(e.getComponent(), e.getX(), e.getY());
							break;
					}

				}
			}
		} );


		// The item's object is passed to set as the zone id. The instanceof check skips a null
		// selection.
		menuList.addActionListener( e -> {
			Object selectedItem = menuList.getSelectedItem();
			if( selectedItem instanceof ComboBoxItem )
			{
				ComboBoxItem item = (ComboBoxItem) selectedItem;
				set( (String) item.getObject() );
			}
			// Clears the selection so the same zone can be picked again next time, then closes the
			// popup.
			menuList.setSelectedIndex( -1 );
			menu.hide();

		} );


		BGButton save = new BGButton();
		save.setText( "Экспорт" );
		save.addActionListener( e -> saveToFile() );

		BGButton load = new BGButton();
		load.setText( "Импорт" );
		load.addActionListener( e -> loadFromFile() );

		JPanel bottomPanel = new JPanel( new GridBagLayout() );

		bottomPanel.setBorder(new BGTitleBorder(" Импорт/Экспорт "));

		bottomPanel.add(file, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		bottomPanel.add(save, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		bottomPanel.add(load, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		this.add(bottomPanel, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

		JPanel closePanel = new JPanel( new GridBagLayout() );
		BGButton close = new BGButton();
		close.setText( "Закрыть" );
		// Hiding this panel makes ServiceConfigZoneMap route its item actions and setData back to
		// the map list, because it checks zone.isVisible().
		close.addActionListener( e ->
		{
			setVisible( false );
		} );


		closePanel.add(Box.createHorizontalGlue(), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		closePanel.add(close, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
		this.add( closePanel, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		// The action command carries the level number, so one listener per menu covers every item.
		ActionListener lStart = e -> {
			setLevel( e.getActionCommand(), true );
		};

		ActionListener lEnd = e -> {
			setLevel( e.getActionCommand(), false );
		};

		// Command "0" stands for no level.
		JMenuItem 	item = new JMenuItem( "Без уровня" );
		item.setActionCommand( "0" );
		item.addActionListener( lStart );
		menuLevelStart.add( item );

		item = new JMenuItem( "Без уровня" );
		item.setActionCommand( "0" );
		item.addActionListener( lEnd );
		menuLevelEnd.add( item );


		// Adds levels 1 through 12 to both menus; each label is also the item's action command.
		for( int i = 1; i < 13; i++ )
		{
			String c = String.valueOf( i ).intern();
			item = new JMenuItem( c  );
			item.setActionCommand( c );
			item.addActionListener( lStart );
			menuLevelStart.add( item );

			item = new JMenuItem( c );
			item.setActionCommand( c );
			item.addActionListener( lEnd );
			menuLevelEnd.add( item );
		}

		// Lazy loading: the first time a node is about to expand, it is flagged loaded and a
		// structure change is fired, so the model rebuilds that subtree before it is shown. Later
		// expansions do nothing here.
		TreeWillExpandListener tweListener = new TreeWillExpandListener()
		{
			@Override
			public void treeWillExpand(javax.swing.event.TreeExpansionEvent event)
			throws ExpandVetoException
			{
				ZoneNode node = (ZoneNode) event.getPath().getLastPathComponent();
				if( node.loaded == false )
				{
					node.loaded = true;
					model.fireTreeStructureChanged(  node);
				}
			}

			@Override
			public void treeWillCollapse(javax.swing.event.TreeExpansionEvent event)
			throws ExpandVetoException
			{

			}
		};

		table.addTreeWillExpandListener( tweListener );
		table.setRowHeight( 20 );


		table.getColumnModel().getColumn( 0 ).setPreferredWidth( 300 );

		table.getColumnModel().getColumn( 1 ).setPreferredWidth( 200 );
	}



	@Override
	public void setData()
	{
		// The first request fills the zone popup; the second loads the code tree.
		Request req = new Request();
		req.setModule( "tariff.voice" );
		req.setModuleId( getModuleId() );
		req.setAction( "Zone" );

		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( doc ) )
		{
			DefaultComboBoxModel<ComboBoxItem> comboBoxModel = 	ClientUtils.buildComboBox( XMLUtils.getNode( doc, "zones"), null );
			// Copies the items into an Object model because menuList is typed to Object; this
			// local shadows the model field.
			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
			for( int index = 0; index < comboBoxModel.getSize(); index++ )
			{
				model.addElement( comboBoxModel.getElementAt( index ) );
			}
			menuList.setModel( model );

			// Starts with no selection, so the first pick in the popup fires an action.
			menuList.setSelectedIndex( -1 );
		}

		req = new Request();
		req.setModule( "tariff.voice" );
		req.setModuleId( getModuleId() );
		req.setAction( "GeographicCodeTree" );
		req.setAttribute( "map_id", id );
		// An empty find value asks for the tree without a search filter.
		req.setAttribute( "find", "" );

		InputStream treeStream = getInputStream( req );
		model.load(treeStream);

		// Treats the first child of the root as the map's top node, labels it with title and
		// expands it. An empty tree leaves it untouched.
		Object root = model.getChild(  model.getRoot(), 0);
		if( root != null )
		{
			ZoneNode rootNode = (ZoneNode)root ;
			rootNode.title = title ;
			table.getTree().expandPath( new TreePath( model.getPathToRoot(  rootNode) ) );
		}
		// Repaints the whole table so the reloaded tree and its zone and level columns are
		// redrawn.
		table.updateUI();
	}

	/**
	 * Assigns a zone to every selected node that has a non-empty code. The parameter id is the
	 * zone id; it shadows the inherited map id, which is why map_id reads this.id. For example,
	 * selecting codes 7 and 78 sends codes "7,78," with a trailing comma. On success the zone id
	 * and title from the reply are copied onto those nodes.
	 */
	private void set(String id )
	{
		TreePath[] paths = table.getTree().getSelectionPaths();
		if( paths == null )
			return;
		for( 		TreePath path : paths )
		{
			ZoneNode node = (ZoneNode)path.getLastPathComponent();
			// Nodes without a code, such as the top node, are skipped and never sent.
			if( node.code != null &&  node.code.length() > 0 )
				currentNodes.add( (ZoneNode) path.getLastPathComponent() );
		}

		StringBuilder builder = new StringBuilder();
		for( ZoneNode node : currentNodes )
		{
			builder.append( node.code );
			builder.append( "," );
		}

		Request req = new Request();
		req.setModule( "tariff.voice" );
		req.setModuleId( getModuleId() );
		req.setAction( "ZoneMapItemUpdate" );
		req.setAttribute("map_id", this.id );
		req.setAttribute( "codes", builder.toString() );

		req.setAttribute( "zone_id", id );
		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( doc ) )
		{
			Element el = XMLUtils.getElement( doc, "zone" );
			// A missing or non-numeric id in the reply becomes 0.
			int zoneId = Utils.parseInt( el.getAttribute( "id" ), 0 );
			String title = el.getAttribute( "title" );
			for( ZoneNode node : currentNodes )
			{
				node.zoneId = zoneId;
				node.zone = title;
			}
			table.updateUI();
		}
		// Cleared whether or not the update succeeded, so no nodes carry over into the next
		// update.
		currentNodes.clear();
	}

	/**
	 * Sends the chosen level as level_start or level_end for the selected coded nodes, using the
	 * same code list as set. The reply is not read and no node fields change here; the table is
	 * only repainted.
	 */
	private void setLevel(String id, boolean start )
	{
		TreePath[] paths = table.getTree().getSelectionPaths();
		if( paths == null )
			return;
		for( 		TreePath path : paths )
		{
			ZoneNode node = (ZoneNode)path.getLastPathComponent();
			if( node.code != null &&  node.code.length() > 0 )
				currentNodes.add( (ZoneNode) path.getLastPathComponent() );
		}

		StringBuilder builder = new StringBuilder();
		for( ZoneNode node : currentNodes )
		{
			builder.append( node.code );
			builder.append( "," );
		}

		Request req = new Request();
		req.setModule( "tariff.voice" );
		req.setModuleId( getModuleId() );
		req.setAction( "ZoneMapItemUpdate" );
		req.setAttribute("map_id", this.id );
		req.setAttribute( "codes", builder.toString() );

		if( start )
		{
			req.setAttribute( "level_start", id );
		}
		else
		{
			req.setAttribute( "level_end", id );
		}
		getDocument( req );
		if("0".equals( id ) )
			id = "";
		table.updateUI();
		currentNodes.clear();
	}
	/**
	 * Exports the map: asks the server for it and writes the zones element of the reply to the
	 * selected file as UTF-8 XML.
	 */
	private void saveToFile()
	{
		File file = this.file.getSelectedFile();
		if( file == null )
		{
			// Without a chosen file, no request is sent.
			ClientUtils.showErrorMessageDialog( "Выберите файл!" ) ;
			return;
		}
		Request request = new Request () ;
		request.setModule( "tariff.voice"  ) ;
		request.setModuleId( getModuleId() ) ;
		request.setAction( "ZoneMapItemExport" ) ;
		request.setAttribute( "map_id", id );

		Document doc = getDocument( request ) ;

		if( ClientUtils.checkStatus( doc ) )
		{
			try {
				FileOutputStream out = new FileOutputStream( file ) ;
				XMLUtils.serialize( XMLUtils.getElement( doc, "zones" ), new StreamResult( out ), "UTF-8", true ) ;
				out.close();

			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( "Ошибка сохранения " + ex.getMessage() );
			}
		}
	}

	/**
	 * Imports a map: reads the whole selected file, decodes it as UTF-8 and sends the text as the
	 * data attribute. On success setData reloads the popup and the tree from the server.
	 */
	private void loadFromFile()
	{
		File file = this.file.getSelectedFile();
		if( file == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите файл!" ) ;
			return;
		}
		Request request = new Request () ;
		request.setModule( "tariff.voice"  ) ;
		request.setModuleId( getModuleId() ) ;
		request.setAction( "ZoneMapItemImport" ) ;
		request.setAttribute( "map_id", id );
		try
		{
			request.setAttribute( "data",  new String(  Utils.readByBlock( new FileInputStream( file ) ), "UTF-8" ) );

			Document doc = getDocument( request  ) ;
			if( ClientUtils.checkStatus( doc ) )
			{
				setData();
			}

		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( "Ошибка загрузки " + ex.getMessage() );
		}
	}

	/**
	 * Fetches a single tree node by code for the current map. Returns the first element found from
	 * the document element onward, or null when the status check fails.
	 */
	public Element getNode( String code )
	{
		Request request = new Request () ;
		request.setModule( "tariff.voice"  ) ;
		request.setModuleId( getModuleId() ) ;
		request.setAction( "GeographicCodeTreeNode" ) ;
		request.setAttribute( "map_id", id );
		request.setAttribute( "code", code );

		Document doc = getDocument( request  ) ;
		if( ClientUtils.checkStatus( doc ) )
		{
			// first element node starting from the document element
			Node node = doc.getDocumentElement() ;
			while( node != null &&  node.getNodeType() != Node.ELEMENT_NODE )
				node = node.getNextSibling() ;
			return (Element) node ;
		}
		return null ;
	}
	/**
	 * Must be called before setData for the title to appear on the top node.
	 */
	public void setTitle( String title )
	{
		this.title = title ;
	}
}
