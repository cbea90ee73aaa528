/*
 * Reads and writes tariff plan rows in tariff_plan and deep-copies a plan together with its tariff
 * tree, module trees and their nodes. Lookups return TariffPlan objects built by getFromRS, and
 * writes go through updateImpl, which creates a new tariff tree for every inserted plan. Copying
 * runs in order: copyTariffPlan(TariffPlan) inserts the plan row, a fresh tariff_tree is attached
 * to it, and then each module tree is cloned with insertNodeCopy. During that step one shared
 * old-to-new node id map keeps parent links consistent. The remaining methods build search pages,
 * per-plan contract and child-tree counts, and the list of modules that have tariff support.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class TariffPlanDao
	extends AbstractDirectoryIdDao<TariffPlan>
{
	public TariffPlanDao( Connection con )
	{
		super( con, 0, "tariff_plan" );
	}

	public Map<Integer, TariffPlan> getTariffPlanMap()
		throws BGException
	{
		// Builds the map from every plan that list() returns, so the map holds the same plans in
		// title order.
		return Id.newMap( list() );
	}

	@Override
	public List<TariffPlan> list()
        throws BGException
	{
        // Passes no filter and sorts by the title column, so every plan row is returned.
        return super.list( null, "title" );
	}

	@Deprecated
	public List<TariffPlan> getTariffPlanList( List<Integer> idFilter )
        throws BGException
	{
		return list( idFilter );
	}

	public List<TariffPlan> list( List<Integer> idFilter )
        throws BGException
	{
		// A null or empty idFilter yields an empty list, not all plans; callers wanting everything
		// must use list().
		List<TariffPlan> result = new ArrayList<TariffPlan>();

		if( idFilter != null && !idFilter.isEmpty() )
		{
			// The ids are written straight into the IN clause, so each element must be a plain
			// integer.
			String query = "SELECT * FROM tariff_plan WHERE id IN ( "+Utils.toString(idFilter)+" ) ORDER BY title";

			try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
			catch( Exception ex )
			{
				throw new BGException( ex );
			}
		}

		return result;
	}

	public List<TariffPlan> getTariffPlanList( int defaultTariffPlanId, List<Integer> contractLabelIds, int face, String title )
	    throws BGException
	{
		List<TariffPlan> result = new ArrayList<TariffPlan>();

		// Parameter 1 always admits the default plan. Other plans pass when their face is 0 or
		// when the stored face minus one equals the requested face: stored face 2 matches face
		// argument 1. They also need the title to fit their LIKE pattern, or no pattern at all.
		String query = "SELECT * FROM tariff_plan WHERE id=? OR ( (face = 0 OR face - 1 = ?) AND (? LIKE pattern OR pattern = '' OR pattern IS NULL ) ) ORDER BY title";

		try
		{
		    try( PreparedStatement ps = con.prepareStatement( query ) )
			{
                ps.setInt( 1, defaultTariffPlanId );
                ps.setInt( 2, face );
                ps.setString( 3, title );

                try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
					    // The label filter is applied in Java, not SQL, because contract_label_ids
					    // is a delimited string that has to be parsed into ids first.
					    List<Integer> list = Utils.toIntegerList( rs.getString( "contract_label_ids" ) );
						// A non-default plan with labels is kept only if it shares at least one
						// label with the contract. Plans without labels, and the default plan, are
						// never dropped here.
						if( ( rs.getInt( "id" ) != defaultTariffPlanId ) && !list.isEmpty()
								&& !listInList( list, contractLabelIds ) )
							continue;
	
						result.add( getFromRS( rs ) );
					}
				}
			}
		}
	    catch( Exception ex )
        {
            throw new BGException( ex );
        }
		
		return result;
	}

	/**
	 * Returns true as soon as one contract label appears in the plan's labels. An empty
	 * contractLabelIds gives false; a null one cannot be iterated, so callers pass a list whenever
	 * labelled plans may be returned.
	 */
	private boolean listInList( List<Integer> tariffPlanList, List<Integer> contractLabelIds )
	{
		boolean result = false;

		for( int labelId : contractLabelIds )
		{
			if( tariffPlanList.contains( labelId ) )
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the id of the new plan row. The copy gets its own tariff_tree, and every module tree
	 * of the source tree is cloned under it with all of its nodes.
	 */
	public int copyTariffPlan( int tariffPlanId )
		throws BGException
	{
	    int copyTpId = 0;
	    
	    try
		{
			TariffPlan tariffPlan = get( tariffPlanId );
            copyTpId = copyTariffPlan( tariffPlan );

            // Read from the source plan, because the copied row was inserted without a tree_id.
            int treeId = getTariffPlanTreeId( tariffPlanId );
            int copyTreeId = 0;
			// The copy's top-level tree has no parent, so it is created with parent_tree=0 and its
			// generated id is written into the new plan.
			String query = "INSERT INTO tariff_tree SET parent_tree=0";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
                ps.executeUpdate();
                copyTreeId = ServerUtils.lastInsertId( ps );
            }
			query = "UPDATE tariff_plan SET tree_id=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
                ps.setInt( 1, copyTreeId );
                ps.setInt( 2, copyTpId );
                ps.executeUpdate();
            }
			query = "SELECT * FROM module_tariff_tree WHERE tree_id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, treeId );
			ResultSet rs = ps.executeQuery();
			
			// The new tree id and one timestamp are bound once, so every cloned module tree points
			// at the new tree and shares the same lm value; only mid and parent_tree change per
			// row.
			String copyModuleTariffTreeQuery = "INSERT INTO module_tariff_tree (mid, tree_id, parent_tree, lm) VALUES ( ?, ?, ?, ? )";
			PreparedStatement psModuleTariffTree = con.prepareStatement( copyModuleTariffTreeQuery, Statement.RETURN_GENERATED_KEYS );
			psModuleTariffTree.setInt( 2, copyTreeId );
			psModuleTariffTree.setLong( 4, System.currentTimeMillis() );
			
			// Nodes come sorted by parent id, which usually puts parents before children.
			// insertNodeCopy still covers the cases where this ordering does not.
			String selectNodeQuery = "SELECT * FROM mtree_node WHERE mtree_id=? ORDER BY parent_node";
			PreparedStatement psSelectNode = con.prepareStatement( selectNodeQuery );

			ResultSet nodesRS = null;

			// Maps old node ids to new ones for the whole copy. Because it is shared across all
			// module trees, a node whose parent was copied with an earlier module tree is also
			// relinked.
			Map<Integer, Integer> linkNodeIds = new HashMap<Integer, Integer>();

			while( rs.next() )
			{
				psModuleTariffTree.setInt( 1, rs.getInt( "mid" ) );
				psModuleTariffTree.setInt( 3, rs.getInt( "parent_tree" ) );
				
				psModuleTariffTree.executeUpdate();
				// New module tree id; each copied node's mtree_id is bound to it.
				int newMTreeId = ServerUtils.lastInsertId( psModuleTariffTree );
				
				int mtreeId = rs.getInt( "id" );

				psSelectNode.setInt( 1, mtreeId );
				nodesRS = psSelectNode.executeQuery();

				String insertNodeQuery = "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) VALUES ( ?, ?, ?, ?, ? )";
				PreparedStatement psInsertNode = con.prepareStatement( insertNodeQuery, Statement.RETURN_GENERATED_KEYS );
				psInsertNode.setInt( 2, newMTreeId );

                // LinkedHashMap keeps the parent_node order of the query while still giving
                // insertNodeCopy lookup of any node by its old id.
                Map<Integer, TreeNode> nodeMap = new LinkedHashMap<Integer, TreeNode>();                
				while( nodesRS.next() )
				{
                    TreeNode node = new TreeNode();
                    node.parentNodeId = nodesRS.getInt( "parent_node" );
                    node.id = nodesRS.getInt( "id" );
                    node.pos = nodesRS.getInt( "pos" );
                    node.data = nodesRS.getString( "data" );
                    node.type = nodesRS.getString( "type" );

                    nodeMap.put( node.id, node );
				}
				nodesRS.close();

                // Each node is passed in; nodes already inserted as someone's parent are skipped
                // inside insertNodeCopy.
                for( TreeNode treeNode : nodeMap.values() )
                {
                    insertNodeCopy( linkNodeIds, psInsertNode, nodeMap, treeNode );
                }
				psInsertNode.close();

			}

			psModuleTariffTree.close();
			psSelectNode.close();
			rs.close();
			ps.close();
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}
        
        return copyTpId;
	}
	
	/**
	 * Inserts one node copy and returns its new id, or 0 if that node was already copied. A parent
	 * that is not yet copied is copied first by recursion. Example: nodes 40 (parent 0), 20
	 * (parent 30), 30 (parent 40) arrive in that order. At 20, node 30 is unlinked but present, so
	 * 30 is inserted under 40's new id and then 20 under 30's new id. When 30 comes up later, it
	 * returns 0.
	 */
	protected int insertNodeCopy( Map<Integer, Integer> linkNodeIds, PreparedStatement psInsertNode, 
	    Map<Integer, TreeNode> oldNodeMap, TreeNode oldTreeNode ) throws SQLException
    {
		if( linkNodeIds.get( oldTreeNode.id ) != null )
		{
			return 0;
		}

        int newParentNodeId;
		// Parent 0 marks a root node and stays 0 in the copy.
		if( oldTreeNode.parentNodeId == 0 )
		{
			newParentNodeId = 0;
		}
		else if( linkNodeIds.get( oldTreeNode.parentNodeId ) != null )
		{
			newParentNodeId = linkNodeIds.get( oldTreeNode.parentNodeId );
		}
		else if( oldNodeMap.get( oldTreeNode.parentNodeId ) != null )
		{
		    TreeNode oldParentNode = oldNodeMap.get( oldTreeNode.parentNodeId );
		    newParentNodeId = insertNodeCopy( linkNodeIds, psInsertNode, oldNodeMap, oldParentNode );
		    psInsertNode.setInt( 1, newParentNodeId );
		}
		else
		{
		    newParentNodeId = oldTreeNode.parentNodeId;
		}

		// Set again after any recursion, because a recursive call rebinds parameters 1 and 3–5 on
		// the same shared statement.
		psInsertNode.setInt( 1, newParentNodeId );
		
		psInsertNode.setString( 3, oldTreeNode.type );
		psInsertNode.setString( 4, oldTreeNode.data );
		psInsertNode.setInt( 5, oldTreeNode.pos );
		
		psInsertNode.executeUpdate();

		// Recorded before returning, so later children and the outer loop see this node as copied.
		int newNodeId = ServerUtils.lastInsertId( psInsertNode );

		linkNodeIds.put( oldTreeNode.id, newNodeId );
		
		return newNodeId;
    }

    /**
     * Binds only type, data and position; the parent and tree parameters must already be bound on
     * the statement.
     */
    protected int insertNode( PreparedStatement psInsertNode, TreeNode treeNode ) throws SQLException
	{
		psInsertNode.setString( 3, treeNode.type );
		psInsertNode.setString( 4, treeNode.data );
		psInsertNode.setInt( 5, treeNode.pos );
		
		psInsertNode.executeUpdate();
		return ServerUtils.lastInsertId( psInsertNode );
	}

	/**
	 * Inserts a new row from the given plan's fields and returns its generated id. The title gets
	 * " copy" appended, and no tree_id, title_web, comment or description is set.
	 */
	public int copyTariffPlan( TariffPlan tp )
	    throws BGException
	{
	    int id = 0;
	    
	    String query = "INSERT INTO tariff_plan SET title=?, actual=?, lm=?, contract_label_ids=?, pattern=?, face=?, config=?";
        try
        {
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                int index = 1;
                ps.setString( index++, tp.getTitle()+" copy" );
                ps.setBoolean( index++, tp.isUsed() );
                ps.setLong( index++, System.currentTimeMillis() );
                ps.setString( index++, Utils.toString( tp.getFilterContractLabelIds() ) );
                ps.setString( index++, tp.getFilterMask() );
                ps.setInt( index++, tp.getFilterFace() );
                ps.setString( index++, tp.getConfig() );

                ps.executeUpdate();
                
                id = ServerUtils.lastInsertId( ps );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        
        return id;	    
	}

	/**
	 * Returns 0 when no plan has this id.
	 */
	public int getTariffPlanTreeId( int tariffPlanId )
			throws BGException
	{
		int treeId = 0;

		String query = "SELECT tree_id FROM tariff_plan WHERE id=?";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, tariffPlanId );

			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					treeId = rs.getInt( "tree_id" );
				}
			}
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}

		return treeId;
	}

	/**
	 * Keys are module tree ids and values are module ids, for all module trees attached to the
	 * given tariff tree.
	 */
	public Map<Integer, Integer> getModuleTrees( int treeId )
			throws BGException
	{
		Map<Integer, Integer> moduleTreesMap = new HashMap<Integer, Integer>();

		String query = "SELECT id, mid FROM module_tariff_tree WHERE tree_id=?";

		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, treeId );

			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					moduleTreesMap.put( rs.getInt( "id" ), rs.getInt( "mid" ) );
				}
			}
		}
		catch( Exception ex )
		{
			throw new BGException( ex );
		}

		return moduleTreesMap;
	}

	/**
	 * True when at least one module tree for this module hangs off the plan's tariff tree.
	 */
	public boolean usesModule( int tariffPlanId, int moduleId )
			throws BGException
	{
		boolean result = true;
		try
	    {
			String query = new StringBuilder( 
            		"SELECT * FROM module_tariff_tree as t1 " )
					.append( "JOIN " ).append( "tariff_plan" )
					.append( " AS t2 ON t1.tree_id=t2.tree_id WHERE mid=" )
					.append( moduleId )
					.append( " AND t2.id=" )
					.append( tariffPlanId )
					.toString();
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery( query );
	    	result = rs.next();
	    	rs.close();
	    	st.close();

			return result;
	    }
	    catch( SQLException e )
	    {
	    	throw new BGException( e );
	    }
	}

	/**
	 * Appends matching plans to the result's list and stores the total match count in its page.
	 * Only id, title and comment are filled in each plan.
	 */
	public void searchTariffPlans( SearchResult<TariffPlan> searchResult, int showActual, List<Integer> moduleIds, List<Integer> labelIds, String titleMask ) throws BGException
	{
		Page page = searchResult.getPage();
		List<TariffPlan> tariffList = searchResult.getList();

		try
		{
			StringBuilder query = new StringBuilder();
			// SQL_CALC_FOUND_ROWS lets foundRows report the full match count even though a LIMIT
			// may follow. DISTINCT stops the module and label joins from repeating a plan.
			query.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT tp.id, tp.title, tp.comment FROM ").append("tariff_plan").append(" AS tp");

			if( moduleIds != null && moduleIds.size() > 0 )
			{
				query.append(" INNER JOIN module_tariff_tree AS mtt ON tp.tree_id=mtt.tree_id");
			}
			if( labelIds != null && labelIds.size() > 0 )
			{
				query.append(" INNER JOIN tariff_label_link AS label ON tp.id=label.tariff_id");
			}
			// WHERE true lets every optional filter below start with AND.
			query.append( " WHERE true ");

			if( moduleIds != null && moduleIds.size() > 0 )
				query.append(" AND mtt.mid IN ( "+Utils.toString( moduleIds, ", " )+" )");

            if( labelIds != null && labelIds.size() > 0 )
                query.append(" AND label.label_id IN ( "+Utils.toString( labelIds, ", " )+" )");

			// showActual 2 means no filter. Any other value is compared with tp.actual, which
			// updateImpl stores as 0 or 1.
			if( showActual != 2 )
			{
				query.append(" AND tp.actual=");
				query.append(showActual);
			}

			// A mask that compiles as a Java regex is used with REGEXP; otherwise it is matched as
			// a substring with LIKE. Example: "[abc" fails to compile and becomes LIKE '%[ABC%'.
			boolean titleRegexp = true;

			if( Utils.notEmptyString( titleMask ) )
			{
				try
				{
					Pattern.compile( titleMask );
				}
				catch( Exception e )
				{
					titleRegexp = false;
				}
	
				// Both sides are upper-cased, so the match ignores letter case.
				query.append(" AND UPPER(tp.title) "+(titleRegexp ? "REGEXP" : "LIKE")+" ?");
			}

			query.append(" ORDER BY tp.title");

			// A page size of 0 or less adds no LIMIT and returns every match.
			if(page.getPageSize() > 0)
				query.append(page.sqlLimit());

			PreparedStatement ps = con.prepareStatement(query.toString());

			if( Utils.notEmptyString( titleMask ) )
				ps.setString(1, titleRegexp ? titleMask.toUpperCase() : ("%"+titleMask.toUpperCase()+"%"));

			ResultSet rs = ps.executeQuery();

			while( rs.next() )
			{
				TariffPlan tariffPlan = new TariffPlan();
				tariffPlan.setId( rs.getInt( "tp.id" ) );
				tariffPlan.setTitle( rs.getString( "tp.title" ) );
				tariffPlan.setComment( rs.getString( "tp.comment" ) );

				tariffList.add( tariffPlan );
			}

			rs.close();
			ps.close();

			// Must run right after the search query on the same connection, so the found-rows
			// count belongs to this query.
			page.setRecordCount( ServerUtils.foundRows( con ) );
		}
		catch (Exception ex)
		{
			throw new BGException( ex );
		}
    }

    /**
     * Returns per-plan counts built from three grouped queries sharing one statement. A null or
     * empty tariffIds counts every plan.
     */
    public Map<Integer, TariffPlanCounts> getTariffContractCount( List<Integer> tariffIds )
            throws BGException
    {
        Map<Integer, TariffPlanCounts> counts = new HashMap<Integer, TariffPlanCounts>();

        try
        {
            StringBuilder query = new StringBuilder();
            query.append( "SELECT tpid, COUNT(*) FROM contract_tariff " );
            if( tariffIds != null && !tariffIds.isEmpty() )
            {
                query.append( " WHERE tpid IN ( " );
                query.append( Utils.toString( tariffIds ) );
                query.append( " )" );
            }
            query.append( " GROUP BY tpid" );

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery( query.toString() );

            while( rs.next() )
            {
                // The first query fills countAll (third constructor argument), counting every
                // contract_tariff row of the plan.
                counts.put(
                    rs.getInt( 1 ),
                    new TariffPlanCounts(
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        new BigDecimal( rs.getInt( 2 ) ) ) );
            }

            rs.close();

            // Active means the period has started and has no end or ends today or later. Example:
            // date1 yesterday and date2 null counts.
            query = new StringBuilder( "SELECT tpid, COUNT(*) FROM contract_tariff WHERE date1 <= CURDATE() AND ( date2 IS NULL OR date2 >= CURDATE() )" );
            if( tariffIds != null && !tariffIds.isEmpty() )
            {
                query.append( " AND tpid IN ( " ).append( Utils.toString( tariffIds ) ).append( " )" );
            }
            query.append( " GROUP BY tpid" );
            rs = st.executeQuery( query.toString() );

            while( rs.next() )
            {
                int tpid = rs.getInt( 1 );
                TariffPlanCounts values = counts.get( tpid );
                // A plan may first appear in a later query, so its entry is created with zeros
                // there.
                if( values == null )
                {
                    values = new TariffPlanCounts( BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO );
                    counts.put( tpid, values );
                }

                values.countActive = new BigDecimal( rs.getInt( 2 ) );
            }

            rs.close();

            // Counts module trees whose parent_tree is the plan's tree. The LEFT JOIN gives plans
            // with none a row with count 0.
            query = new StringBuilder( "SELECT tp.id, COUNT( DISTINCT mtt.tree_id ) FROM " ).append( "tariff_plan" )
                    .append( " AS tp LEFT JOIN module_tariff_tree AS mtt ON mtt.parent_tree=tp.tree_id WHERE true" );
            if( tariffIds != null && !tariffIds.isEmpty() )
            {
                query.append( " AND tp.id IN ( " ).append( Utils.toString( tariffIds ) ).append( " )" );
            }
            query.append( " GROUP BY tp.id" );
            rs = st.executeQuery( query.toString() );

            while( rs.next() )
            {
                int tpid = rs.getInt( 1 );
                TariffPlanCounts values = counts.get( tpid );
                if( values == null )
                {
                    values = new TariffPlanCounts( BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO );
                    counts.put( tpid, values );
                }

                values.countChild = new BigDecimal( rs.getInt( 2 ) );
            }

            rs.close();

            st.close();

            return counts;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

    }

    /**
     * Lists only modules that ship a common/tariff.xml resource under their package path, looked
     * up in the module table by name and sorted by title.
     */
    public List<IdTitle> getModuleList()
        throws BGException
    {
        List<IdTitle> moduleList = new ArrayList<IdTitle>();

        try
        {
            List<BGModule> modules = ModuleCache.getInstance().getModulesList();
            String files = "";
            for( BGModule module : modules )
            {
                URL url = this.getClass().getResource( "/ru/seltevo/bgbilling/modules/"+module.getName() +"/common/tariff.xml" );
                if( url != null )
                {
                    // Builds a comma-separated list of quoted names for the IN clause; with no
                    // such module no query is run and the list stays empty.
                    if( !files.equals( "" ) ) files += ",";
                    files += "'"+module.getName()+"'";
                }
            }

            if( !files.isEmpty() )
            {
                String query = new StringBuilder( "SELECT DISTINCT module.id, module.title FROM module " ).
                                        append( "WHERE module.name IN ( " )
                                        .append( files )
                                        .append(" ) ORDER BY module.title").toString();
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery( query );

                while( rs.next() )
                {
                    moduleList.add( new IdTitle(  rs.getInt("module.id"), rs.getString("module.title") ) );
                }

                rs.close();
                st.close();
            }

            return moduleList;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    protected TariffPlan getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        // When title_web is null, the plan is marked to use its main title on the web and titleWeb
        // falls back to the title.
        String title = rs.getString( "title" );
        String titleWeb = rs.getString( "title_web" );
        // actual counts as used only when it equals 1.
        return TariffPlan.builder()
            .setId( rs.getInt( "id" ) )
            .setTitle( title )
            .setUsed( rs.getInt( "actual" ) == 1 )
            .setFilterContractLabelIds( Utils.toIntegerList( rs.getString( "contract_label_ids" ) ) )
            .setFilterFace( rs.getInt( "face" ) )
            .setFilterMask( rs.getString( "pattern" ) )
            .setUseTitleInWeb( titleWeb == null )
            .setTitleWeb( titleWeb == null ? title : titleWeb )
            .setConfig( rs.getString( "config" ) )
            .setComment( rs.getString( "comment" ) )
            .setDescription( rs.getString( "description" ) )
            .build();
    }

    @Override
    protected void updateImpl( TariffPlan tariffPlan )
        throws BGException, SQLException
    {
        if( tariffPlan == null )
             throw new NullPointerException( "TariffPlan is null!!!" );
        
        // An id above 0 means the row exists and is updated; otherwise a new row is inserted.
        boolean update = tariffPlan.getId() > 0;
        String query = ( update ? "UPDATE " : "INSERT INTO " ) + "tariff_plan "
                       + "SET title=?, title_web=?, actual=?, contract_label_ids=?, face=?, pattern=?, config=?, comment=?, description=?"
                       + ( update ? " WHERE id=?" : ", tree_id=?" );

        try
        {
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                int index = 1;

                ps.setString( index++, tariffPlan.getTitle() );
                // Stores null when the main title is used on the web, which getFromRS reads back
                // as useTitleInWeb.
                ps.setString( index++, tariffPlan.isUseTitleInWeb() ? null : tariffPlan.getTitleWeb() );
                ps.setInt( index++, tariffPlan.isUsed() ? 1 : 0 );
                ps.setString( index++, Utils.toString( tariffPlan.getFilterContractLabelIds() ) );
                ps.setInt( index++, tariffPlan.getFilterFace() );
                ps.setString( index++, tariffPlan.getFilterMask() );
                ps.setString( index++, tariffPlan.getConfig() );
                ps.setString( index++, tariffPlan.getComment() );
                ps.setString( index++, tariffPlan.getDescription() );

                // The last parameter is the WHERE id for an update, or the new row's tree_id for
                // an insert.
                if( update )
                {
                    ps.setInt( index, tariffPlan.getId() );
                }
                else
                {
                    // создание дерева тарифного плана
                    ps.setInt( index, new TariffTreeBuilder( con ).createTree() );
                }
                ps.executeUpdate();

                // An inserted plan gets its generated id, so the caller's object can be used right
                // away for later updates.
                if( !update )
                    tariffPlan.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    public TariffPlan get( String title ) throws BGException
    {
        // Matches the title column exactly through a bound parameter.
        return super.get( "title=?", title );
    }

    /**
	 * Количество дочерних деревьев, активных и всех договоров тарифного плана
	 */
	public class TariffPlanCounts
	{
		/**
		 * The argument order is child, active, all; getTariffContractCount fills countAll through
		 * the third argument and sets the other two fields later.
		 */
		public TariffPlanCounts( BigDecimal countChild, BigDecimal countActive, BigDecimal countAll )
		{
			this.countChild = countChild;
			this.countActive = countActive;
			this.countAll = countAll;
		}

		public BigDecimal countChild;
		public BigDecimal countActive;
		public BigDecimal countAll;
	}
}
