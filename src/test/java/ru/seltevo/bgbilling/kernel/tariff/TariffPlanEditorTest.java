package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.tariff.directory.DirectoriesManager;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TreesManager;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.ModuleRootTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;

/**
 * The tariff plan editor (TariffPanel, TariffPanelEditor, TariffTree, TariffPlanGroupEditor,
 * the label and variable panels) through the actions and services it calls, on the subtree of the
 * dial-up module (module id 1, its node types in the module's tariff.xml).
 */
public class TariffPlanEditorTest
	extends TariffTestBase
{
	private static final int MID = 1;

	private static Element planInfo( int planId )
		throws Exception
	{
		return XMLUtils.selectElement( ok( action( "tariff", "TariffPlanInfo" ).setAttribute( "tpid", planId ) ), "//tariffPlan" );
	}

	private static List<String> listedIds( String titleMask )
		throws Exception
	{
		// the request of TariffPanel.setData
		Document doc = ok( action( "tariff", "ListTariffPlans" ).setAttribute( "showUsed", "2" ).setAttribute( "moduleId", "" )
			.setAttribute( "labelIds", "" ).setAttribute( "titleMask", titleMask ).setAttribute( "contractCount", "true" ) );
		List<String> ids = new ArrayList<>();
		XMLUtils.selectElements( doc, "//tariffPlans/item" ).forEach( e -> ids.add( e.getAttribute( "id" ) ) );
		return ids;
	}

	private static int treeId( int planId )
		throws Exception
	{
		return Integer.parseInt( planInfo( planId ).getAttribute( "tree_id" ) );
	}

	/** Creates the module subtree and its root node, as the tree does for a subtree without nodes. */
	private static int[] newSubtree( int treeId )
		throws Exception
	{
		ok( action( "tariff", "CreateMtree" ).setAttribute( "tree", treeId ).setModuleId( MID ).setAttribute( "parent_tree", "0" ) );
		Element treeItem = XMLUtils.selectElement( ok( action( "tariff", "GetMtree" ).setAttribute( "tree_id", treeId ).setAttribute( "mids", MID ) ), "//treeItem" );
		int mtree = Integer.parseInt( treeItem.getAttribute( "id" ) );
		return new int[] { mtree, createNode( mtree, "root", 0 ) };
	}

	private static int createNode( int mtree, String type, int parent )
		throws Exception
	{
		Document doc = ok( modif( "create" ).setAttribute( "mtree_id", mtree ).setAttribute( "type", type ).setAttribute( "parent", parent ) );
		return Integer.parseInt( doc.getDocumentElement().getAttribute( "id" ) );
	}

	private static Request modif( String command )
	{
		return action( "tariff", "ModifTariffNode" ).setAttribute( "command", command );
	}

	/** type:data of the subtree nodes, depth first, children in the order the tree shows them. */
	private static List<String> nodes( int treeId )
		throws Exception
	{
		// the tree groups the items of GetMtree by their parent, keeping their order
		Map<String, List<Element>> childs = new LinkedHashMap<>();
		Document doc = ok( action( "tariff", "GetMtree" ).setAttribute( "tree_id", treeId ).setAttribute( "mids", MID ) );
		XMLUtils.selectElements( doc, "//treeItem/item" ).forEach( e -> childs.computeIfAbsent( e.getAttribute( "parent" ), k -> new ArrayList<>() ).add( e ) );
		List<String> result = new ArrayList<>();
		addNodes( result, childs, "0" );
		return result;
	}

	private static void addNodes( List<String> result, Map<String, List<Element>> childs, String parent )
	{
		for( Element e : childs.getOrDefault( parent, List.of() ) )
		{
			result.add( e.getAttribute( "type" ) + ":" + e.getAttribute( "data" ) );
			addNodes( result, childs, e.getAttribute( "id" ) );
		}
	}

	private static Document export( int planId )
		throws Exception
	{
		// as TariffPanelEditor.exportTariff reads the file from the reply stream
		try( InputStream is = transfer( "admin", "admin" ).getInputStream( action( "tariff", "ExportTariffPlan" ).setAttribute( "tpid", planId ) ) )
		{
			return XMLUtils.parseDocument( is.readAllBytes() );
		}
	}

	/**
	 * What the tree's "load from XML" item (XMLTariffLoader) does with the children of the file's
	 * element: a new node per element (type = element name), its data the "data" attribute as it is
	 * or else the attributes as "key&value" pairs joined by "%", then its own children.
	 */
	private static void load( int mtree, int parent, Element element )
		throws Exception
	{
		for( Node node = element.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( node.getNodeType() != Node.ELEMENT_NODE )
				continue;
			Element child = (Element)node;
			int id = createNode( mtree, child.getNodeName(), parent );
			Map<String, String> data = new LinkedHashMap<>();
			NamedNodeMap attributes = child.getAttributes();
			for( int i = 0; i < attributes.getLength(); i++ )
				data.put( attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue() );
			StringBuilder sb = new StringBuilder();
			data.forEach( ( k, v ) -> sb.append( sb.length() > 0 ? "%" : "" ).append( k ).append( "&" ).append( v ) );
			ok( modif( "update" ).setAttribute( "id", id ).setAttribute( "data", child.hasAttribute( "data" ) ? child.getAttribute( "data" ) : sb.toString() ) );
			load( mtree, id, child );
		}
	}

	private static String moduleXml( Document doc )
		throws Exception
	{
		return XMLUtils.serializeToString( XMLUtils.selectElement( doc, "/tariffPlan/module[@id='" + MID + "']" ), false );
	}

	@Test
	public void planIsCreatedSavedListedAndDeleted()
		throws Exception
	{
		int planId = newPlan( "plan" );
		String title = "plan edited " + SUFFIX;

		// the "save" of the editor
		ok( action( "tariff", "UpdateTariffPlan" ).setAttribute( "tpid", planId ).setAttribute( "tpused", 1 ).setAttribute( "title", title )
			.setAttribute( "title_web", "web " + SUFFIX ).setAttribute( "use_title_in_web", 0 ).setAttribute( "values", "" ).setAttribute( "face", 1 )
			.setAttribute( "mask", "" ).setAttribute( "config", "a=1\nb=2" ).setAttribute( "comment", "note" ).setAttribute( "description", "about" ) );

		Element plan = planInfo( planId );
		assertEquals( title, plan.getAttribute( "title" ) );
		assertEquals( "web " + SUFFIX, plan.getAttribute( "titleWeb" ) );
		assertEquals( "false", plan.getAttribute( "useTitleInWeb" ) );
		assertEquals( "1", plan.getAttribute( "face" ) );
		assertEquals( "note", plan.getAttribute( "comment" ) );
		assertEquals( "about", plan.getAttribute( "description" ) );
		assertTrue( Integer.parseInt( plan.getAttribute( "tree_id" ) ) > 0 );
		assertEquals( title, XMLUtils.selectText( ok( action( "tariff", "TariffTreeInfo" ).setAttribute( "tree_id", plan.getAttribute( "tree_id" ) ) ), "/data/@ref" )
			.replaceAll( "^Тарифный план '(.*)'$", "$1" ) );

		assertEquals( List.of( String.valueOf( planId ) ), listedIds( "edited " + SUFFIX ) );

		// the plan directory of the services (contract tariff screens) sees the saved plan
		TariffService service = port( TariffService.class );
		assertEquals( title, service.tariffPlanGet( planId ).getTitle() );

		ok( action( "tariff", "DeleteTariffPlan" ).setAttribute( "tpid", planId ) );
		assertTrue( listedIds( "edited " + SUFFIX ).isEmpty() );
		assertNull( service.tariffPlanGet( planId ) );
	}

	@Test
	public void dialUpModuleOffersItsTreeNodeTypes()
		throws Exception
	{
		// the module list of the subtree control (TariffTree) names the installed module
		assertEquals( "Dial-Up", XMLUtils.selectText( ok( action( "tariff", "TariffModulesList" ) ), "//list/item[@id='" + MID + "']/@title" ) );

		// the tree's config of the module (TariffTree.loadModules): its root makes the module root node, and every
		// type the root's menu offers makes its node
		DBInfoManager.getManager().setActiveDBInfo( server( "admin", "admin" ) );
		ModuleTariffConfig config = TreesManager.getTreesManager( null, null ).getConfig( "call" );
		assertTrue( config.createNodeByType( "root" ) instanceof ModuleRootTariffTreeNode );
		Map<String, String> types = config.getType_TitleChilds( "root" );
		assertTrue( types.keySet().containsAll( List.of( "time", "prefix", "cost", "zone_map", "zone", "cost_map", "time_type" ) ) );
		types.keySet().forEach( type -> assertNotNull( type, config.createNodeByType( type ) ) );

		// the directories the node editors look up list what the module's screens made: a zone map and the
		// zones of a file loaded into it (Карты зон), a cost map (Карты цен), a time type, a destination
		ok( action( "tariff.voice", "MapUpdate" ).setModuleId( MID ).setAttribute( "id", 0 ).setAttribute( "title", "map " + SUFFIX ) );
		ok( action( "base.phone", "CostMap" ).setModuleId( MID ).setAttribute( "operation", "update" ).setAttribute( "title", "costs " + SUFFIX ) );
		ok( action( "tariff", "TimeTypeUpdate" ).setAttribute( "title", "time " + SUFFIX ) );
		DirectoriesManager dirs = new DirectoriesManager( config, MID );
		int mapId = dirs.getDirectory( "zone_maps" ).getCode( "map " + SUFFIX );
		ok( action( "tariff.voice", "ZoneMapItemImport" ).setModuleId( MID ).setAttribute( "map_id", mapId )
			.setAttribute( "data", "<zones><zone name='zone " + SUFFIX + "'><code id='7'/></zone></zones>" ) );
		int destId = dirs.getDirectory( "destinations" ).addValue( "dest " + SUFFIX );
		dirs = new DirectoriesManager( config, MID );
		assertTrue( mapId > 0 && destId > 0 );
		assertEquals( destId, dirs.getDirectory( "destinations" ).getCode( "dest " + SUFFIX ) );
		for( String[] item : new String[][] { { "zones", "zone " }, { "costMap", "costs " }, { "time_type", "time " } } )
			assertTrue( item[0], dirs.getDirectory( item[0] ).getCode( item[1] + SUFFIX ) > 0 );
		DBInfoManager.getManager().setActiveDBInfo( null );
	}

	@Test
	public void subtreeIsEditedAndCopiedWithThePlan()
		throws Exception
	{
		int planId = newPlan( "tree" );
		int treeId = treeId( planId );
		int[] subtree = newSubtree( treeId );

		// one subtree per module and tree
		String text = error( action( "tariff", "CreateMtree" ).setAttribute( "tree", treeId ).setModuleId( MID ).setAttribute( "parent_tree", "0" ) );
		assertEquals( "Поддерево для данного модуля уже существует в дереве!", text.replaceAll( "^[\\s\\S]*(Поддерево)", "$1" ) );

		int cost = createNode( subtree[0], "cost", subtree[1] );
		ok( modif( "update" ).setAttribute( "id", cost ).setAttribute( "data", "value&5%operation&1" ) );
		int period = createNode( subtree[0], "period", subtree[1] );
		assertEquals( List.of( "root:", "cost:value&5%operation&1", "period:" ), nodes( treeId ) );

		// the move up of the second node swaps the positions
		ok( modif( "changepos" ).setAttribute( "id", period ).setAttribute( "id2", cost ) );
		assertEquals( List.of( "root:", "period:", "cost:value&5%operation&1" ), nodes( treeId ) );
		assertEquals( "true", XMLUtils.selectText( ok( modif( "check" ).setAttribute( "id", subtree[1] ).setAttribute( "mtree_id", subtree[0] ) ), "/data/@result" ) );

		ok( modif( "delete" ).setAttribute( "id", period ) );

		// the "copy" of the editor: a new plan with the same tree
		Element copy = XMLUtils.selectElement( ok( action( "tariff", "CopyTariffPlan" ).setAttribute( "tpid", planId ) ), "//tariffPlan" );
		int copyId = Integer.parseInt( copy.getAttribute( "id" ) );
		assertNotEquals( planId, copyId );
		assertEquals( "tree " + SUFFIX + " copy", copy.getAttribute( "title" ) );
		assertNotEquals( String.valueOf( treeId ), copy.getAttribute( "tree_id" ) );
		int copyTreeId = Integer.parseInt( copy.getAttribute( "tree_id" ) );
		assertEquals( nodes( treeId ), nodes( copyTreeId ) );

		// the subtree of the original goes, the copy keeps its own
		ok( action( "tariff", "DeleteMtree" ).setAttribute( "tree", treeId ).setModuleId( MID ) );
		assertTrue( nodes( treeId ).isEmpty() );
		assertEquals( List.of( "root:", "cost:value&5%operation&1" ), nodes( copyTreeId ) );

		error( action( "tariff", "CopyTariffPlan" ).setAttribute( "tpid", 0 ) );
	}

	@Test
	public void exportedPlanIsReadBackByTheTreeLoader()
		throws Exception
	{
		int planId = newPlan( "export" );
		int[] subtree = newSubtree( treeId( planId ) );
		int cost = createNode( subtree[0], "cost_addition", subtree[1] );
		ok( modif( "update" ).setAttribute( "id", cost ).setAttribute( "data", "value&2.5%operation&1%subject&0" ) );
		int filter = createNode( subtree[0], "time_filter", subtree[1] );
		ok( modif( "update" ).setAttribute( "id", filter ).setAttribute( "data", "from&08:00%to&20:00" ) );
		createNode( subtree[0], "cost", filter );
		// nodes whose classes write their data whole (time, cost, telephony, config) and an open-ended period, as the editors save them
		String[][] kept = { { "time", "0&minute_0_hour_1048320_month_0_dayOfMonth_0_dayOfWeek_31" }, { "cost", "type&4%col&60%cost&1.50" },
			{ "voice_config", "0;3;0:60:1;2;0" }, { "config", "t.key=T-value\nt.note=a&b <c>" } };
		for( String[] node : kept )
			ok( modif( "update" ).setAttribute( "id", createNode( subtree[0], node[0], subtree[1] ) ).setAttribute( "data", node[1] ) );
		ok( modif( "update" ).setAttribute( "id", createNode( subtree[0], "period", subtree[1] ) ).setAttribute( "data", "date2&%date1&01.12.2026" ) );

		Document exported = export( planId );
		assertEquals( "export " + SUFFIX, exported.getDocumentElement().getAttribute( "title" ) );
		Element root = XMLUtils.selectElement( exported, "/tariffPlan/module[@id='" + MID + "']/root" );
		assertEquals( "2.5", XMLUtils.selectText( root, "cost_addition/@value" ) );
		assertEquals( "20:00", XMLUtils.selectText( root, "time_filter/@to" ) );
		for( String[] node : kept )
			assertEquals( node[1], XMLUtils.selectElement( root, node[0] ).getAttribute( "data" ) );
		assertEquals( "01.12.2026", XMLUtils.selectText( root, "period/@date1" ) );
		assertTrue( XMLUtils.selectElement( root, "period" ).hasAttribute( "date2" ) );

		// load the file into the subtree of another plan and export that one again
		int otherId = newPlan( "import" );
		int[] other = newSubtree( treeId( otherId ) );
		load( other[0], other[1], root );

		assertEquals( moduleXml( exported ), moduleXml( export( otherId ) ) );

		// an unknown plan gives an error reply, not a file
		assertTrue( error( action( "tariff", "ExportTariffPlan" ).setAttribute( "tpid", 999999999 ) ).contains( "Тарифный план не найден!" ) );
	}

	@Test
	public void groupsLabelsAndVariablesOfPlans()
		throws Exception
	{
		int planId = newPlan( "attrs" );
		TariffService service = port( TariffService.class );

		// group of plans (TariffPlanGroupEditor)
		TariffGroup group = new TariffGroup();
		group.setTitle( "group " + SUFFIX );
		group.getPlanList().add( new TariffGroupTariff( planId, "", new java.util.Date(), null, "in group" ) );
		int groupId = service.tariffGroupUpdate( group );
		group = service.tariffGroupGet( groupId );
		assertEquals( "group " + SUFFIX, group.getTitle() );
		assertEquals( planId, group.getPlanList().get( 0 ).getId() );
		group.setTitle( "group renamed " + SUFFIX );
		service.tariffGroupUpdate( group );
		assertEquals( "group renamed " + SUFFIX, service.tariffGroupGet( groupId ).getTitle() );
		service.tariffGroupDelete( groupId );
		assertNull( service.tariffGroupGet( groupId ) );

		// labels (TariffLabelPanel and the label tree of the plan editor)
		TariffLabelItem label = new TariffLabelItem();
		label.setTitle( "label " + SUFFIX );
		int labelId = service.updateTariffLabelTreeItem( label );
		label.setId( labelId );
		service.setTariffLabelTreeItemList( planId, List.of( label ) );
		assertEquals( Set.of( labelId ), service.getTariffLabelIds( planId ) );
		assertTrue( service.getTariffLabelTreeItemList( planId ).stream().anyMatch( i -> i.getId() == labelId && i.isSelected() ) );
		assertEquals( List.of( planId ), service.getTariffListByLabelId( labelId ).stream().map( p -> p.getId() ).toList() );
		service.removeTariffLabelTreeItem( labelId );
		assertTrue( service.getTariffLabelIds( planId ).isEmpty() );

		// variables with dated values (TariffVarsPanel)
		int varId = service.tariffVarUpdate( TariffVar.builder().setTitle( "var " + SUFFIX ).setTariffPlanId( planId )
			.setType( TariffVarType.COST ).setDefaultValue( "10" ).build() );
		assertEquals( List.of( varId ), service.tariffVars( TariffVarType.COST, List.of( planId ) ).stream().map( v -> v.getId() ).toList() );
		assertTrue( service.tariffVars( TariffVarType.TEXT, List.of( planId ) ).isEmpty() );
		service.tariffVarValueSet( new TariffVarValue().setTariffVarId( varId ).setDateFrom( TimeUtils.parseDate( "01.01.2026", "dd.MM.yyyy" ) ).setValue( "12" ) );
		assertEquals( List.of( "12" ), service.tariffVarValues( varId, new Page( 1, 25 ) ).getList().stream().map( v -> v.getValue() ).toList() );
		// an open value starting on the last day of a closed one cuts that one back a day
		java.util.Date jan31 = TimeUtils.parseDate( "31.01.2026", "dd.MM.yyyy" );
		service.tariffVarValueSet( new TariffVarValue().setTariffVarId( varId ).setDateFrom( TimeUtils.parseDate( "01.01.2026", "dd.MM.yyyy" ) ).setDateTo( jan31 ).setValue( "13" ) );
		service.tariffVarValueSet( new TariffVarValue().setTariffVarId( varId ).setDateFrom( jan31 ).setValue( "14" ) );
		assertEquals( List.of( "14" ), service.tariffVarValues( varId, new Page( 1, 25 ) ).getList().stream()
			.filter( v -> v.getDateTo() == null || !v.getDateTo().before( jan31 ) ).map( v -> v.getValue() ).toList() );
		service.tariffVarDelete( varId );
		assertNull( service.tariffVarGet( varId ) );
		assertTrue( service.tariffVarValues( varId, new Page( 1, 25 ) ).getList().isEmpty() );
	}
}
