/*
 * Closes an open contract the day before a given date and creates a copy of it that starts on that
 * date. The copy carries over modules, parameters, dated service, tariff and status periods,
 * personal tariff trees, linked objects, labels and scripts. doAction validates the request and
 * picks the new title, optionally from a name pattern. It then runs a check event for the contract
 * and every sub-contract before anything is copied. contractCopy is called for the contract itself
 * and, only when it has no super-contract, for each open sub-contract, placing it under the new
 * contract. All helpers work on the shared connection con, and the new id is returned as the id
 * attribute of a contract element under rootNode.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.OnContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionWrapContract
	extends ActionBase
{
	@Override
    public void doAction() throws Exception
    {
		Date dateOpen = getDateParameter( "date" );
		int patternId = getIntParameter( "pattern_id", -1 );
		boolean subName = getBooleanParameter( "sub_name", false );
		// cid must be positive and a date is required. pattern_id must be supplied as 0 or more:
		// its default of -1 fails this check.
		if( cid <= 0 || dateOpen == null || patternId < 0 )
		{
			throw new BGIllegalArgumentException();
		}
		
        // %s receives the old title. The same format is used for sub-contracts whenever no
        // pattern-generated name replaces it.
        final String TITLE_FORMAT = "Переоформлен %s";

		try(ContractDao contractDao = new ContractDao(con, 0))
		{
			Contract contract = contractDao.get( cid );
			if( contract == null )
				throw new BGMessageException( "Договор не найден" );
			
			// Only contracts with no end date can be wrapped.
			if( contract.getDateTo() != null )
				throw new BGMessageException( "Невозможно переоформить договор с закрытой датой" );

            String contractName = String.format( TITLE_FORMAT, contract.getTitle()  );
            String namePattern = null;
			// A pattern_id of 0 keeps the formatted title and leaves namePattern null, which also
			// disables subName later.
			if( patternId > 0 )
			{
			    // A missing pattern maps to 0, exactly like a pattern whose name generator id is
			    // 0, and both raise the error below. A negative generator id gives an empty name
			    // pattern instead.
			    int namePatternId = Optional.ofNullable( new ContractPatternDao( con ).getPattern( patternId ) )
                    .map( pattern -> pattern.getNamePatternId() ).orElse( 0 );

			    if( namePatternId == 0 )
                    throw new BGMessageException( "Шаблон с кодом " + patternId + " не найден!" );

                namePattern = namePatternId > 0 ? new BGGeneratorDao( con ).get( namePatternId ).getPattern() : "";
                // A blank generated title leaves the formatted title in place.
                String nameFromPattern = new ContractPatternDao( con ).getContractTitle( namePattern, dateOpen );
                if( Utils.notBlankString( nameFromPattern ) )
                {
                    contractName = nameFromPattern;
                }
            }

			// The old contract ends the day before the new one opens. Both dates are passed on to
			// every check and copy below.
			Date dateClose = TimeUtils.getPrevDay( dateOpen );
			
			// The check event returns a blank or null error when wrapping is allowed.
			String error = checkContract( cid, dateOpen, dateClose );
			if( Utils.notBlankString( error ) )
				throw new BGException( error );
			
			// Commits the connection's current transaction before sub-contracts are checked and
			// rows are copied.
			con.commit();
			
			List<Contract> subContracts = contractDao.getSubContracts( cid, -1 );
			// Every sub-contract is checked up front, so a single refusal aborts the action before
			// any row is copied.
			for( Contract subContract : subContracts )
			{
				error = checkContract( subContract.getId(), dateOpen, dateClose );
				if( Utils.notBlankString( error ) )
					throw new BGMessageException( "Субдоговор " + subContract.getTitle() + " " + error );
			}
			
			// создание нового договора
			int newCid = contractCopy( cid, contractName, dateOpen, dateClose, contract.getSuperCid() );
			// A contract that is itself a sub-contract keeps its super-contract as scid. Only that
			// super-contract's sub list is refreshed, and its own sub-contracts are not wrapped
			// here.
			if( contract.getSuperCid() > 0 )
				contractDao.updateSuperContractDependSubList( contract.getSuperCid() );
			else// только суперконтракты переоформляют субдоговора
			{
				for( Contract subContract : subContracts )
				{
					// Sub-contracts that are already closed are left on the old contract.
					if( subContract.getDateTo() != null )
						continue;
					
					String subContractName = String.format( TITLE_FORMAT, subContract.getTitle() ); 
					if( subName && namePattern != null )
					{
						String nameFromPattern = new ContractPatternDao( con ).getContractTitle( namePattern, dateOpen );
						if( Utils.notBlankString( nameFromPattern ) )
						{
						    subContractName = nameFromPattern;
						}
					}
					
					// When dateBefore reports that the wrap date precedes the sub-contract's
					// start, that start is used instead. For a sub-contract starting after the
					// wrap date, both curDateOpen and curDateClose become its start date.
					Date curDateOpen = TimeUtils.dateBefore( dateOpen, subContract.getDateFrom()) ? subContract.getDateFrom() : dateOpen;
					Date curDateClose = TimeUtils.dateBefore( dateClose, subContract.getDateFrom()) ? subContract.getDateFrom() : dateClose;
					
					// создание субдоговора
					int newSubCid = contractCopy( subContract.getId(), subContractName, curDateOpen, curDateClose, newCid );

					// Reports the old and new sub-contract ids and the opening date used for this
					// sub-contract.
					OnContractWrapEvent event = new OnContractWrapEvent( subContract.getId(), newSubCid, curDateOpen );
					EventProcessor.getInstance().request( event );

					Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
					
					//Копирование привязанных скриптов
					TableCopier copier = new TableCopier(con);
					// This event is not sent. It only supplies the close date that simpleTableCopy
					// writes into the old script rows.
					ContractWrapEvent wrapEvent = new ContractWrapEvent( userId, subContract.getId(),newSubCid, curDateClose, curDateOpen, false );
					
					valuesPairs.put( "cid", new ColumnValue( true, newSubCid ) );
					// Copies every script row of the old sub-contract with cid replaced, then
					// closes the old rows at curDateClose.
					simpleTableCopy( copier, "contract_script", wrapEvent, null, "cid"+"="+subContract.getId(), valuesPairs, true );
				}
				// Refreshes the new contract's sub list after all sub-contract copies point to it
				// through scid.
				contractDao.updateSuperContractDependSubList( newCid );
			}
			
			// The main contract's event is sent after all of its sub-contracts have been wrapped.
			OnContractWrapEvent event = new OnContractWrapEvent( cid, newCid, dateOpen );
			EventProcessor.getInstance().request( event );

			Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
	
			//Копирование привязанных скриптов
			TableCopier copier = new TableCopier(con);
			ContractWrapEvent wrapEvent = new ContractWrapEvent( userId, cid,newCid, dateClose, dateOpen, false );
			
			valuesPairs.put( "cid", new ColumnValue( true, newCid ) );
			// Same script copy as for sub-contracts, from cid to newCid, closing the old rows at
			// dateClose.
			simpleTableCopy( copier, "contract_script", wrapEvent, null, "cid"+"="+cid, valuesPairs, true );
	
			Element contractEl = createElement( rootNode, "contract" );
			contractEl.setAttribute( "id", String.valueOf( newCid ) );
		}
    }
	
	/**
	 * Creates the new contract row from the old one with the given dates, title and super-contract
	 * id, and returns its id. Every other table copy depends on that id, so the contract row must
	 * be copied first.
	 */
	private int contractCopy(int contractId, String contractName, Date dateOpen, Date dateClose, int scid) throws Exception
	{
		TableCopier copier = new TableCopier(con);
		String where = null;
		Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
		String date2Filter = " AND (date2 IS NULL OR date2>'" + TimeUtils.formatSQLDate( dateClose ) + "')";
		
		valuesPairs.put( "date1", new ColumnValue( true, dateOpen ) );
		// The copy gets NULL date2 and an empty sub_list. The sub list is rebuilt later by
		// updateSuperContractDependSubList.
		valuesPairs.put( "date2", new ColumnValue( false, "NULL" ) );
		valuesPairs.put( "title", new ColumnValue( true, contractName ) );
		valuesPairs.put( "scid", new ColumnValue( true, scid ) );
		valuesPairs.put( "sub_list", new ColumnValue( false, "''" ) );
		
		//Копирование договора
		where = "id=" + contractId;
		int newCid = copier.copyRecord( "contract", where, valuesPairs );
		
		// The old row is closed only after it has been copied, so the copy reads its original
		// columns.
		copier.updateColumn( "contract", "date2", TimeUtils.formatSQLDate( dateClose ), " id="+contractId );
		
		//Копирование модулей 
		where = "cid=" + contractId;
		// Cleared so that contract-level columns such as title and date1 do not leak into module
		// rows. Only cid is replaced here.
		valuesPairs.clear();
		valuesPairs.put( "cid", new ColumnValue( true, newCid ) );
		copier.copyRecord( "contract_module", where, valuesPairs );
		ContractParameterManager contractParameterManager = new ContractParameterManager( con );
		// Parameters use the same where clause and cid replacement as the module rows.
		contractParameterManager.copyContractParams( where, valuesPairs );
		
		//Копирование услуг, тарифов и статусов
		where = "cid=" + contractId + date2Filter;
		valuesPairs.clear();
		valuesPairs.put( "date1", new ColumnValue( true, dateOpen ) );
		valuesPairs.put( "cid", new ColumnValue( true, newCid ) );

		ContractWrapEvent wrapEvent = new ContractWrapEvent( userId, contractId,newCid, dateClose, dateOpen, false );
		// Each of these four dated tables is split at the close date, with old periods closed
		// through the default overload.
		simpleTableWrap( copier, "contract_service", wrapEvent,null );
		simpleTableWrap( copier, "contract_tariff", wrapEvent,null );
		simpleTableWrap( copier, "contract_tariff_group", wrapEvent,null );
		simpleTableWrap( copier, "contract_status", wrapEvent,null ); 
		
		// Filled by personalTariffCopy with old tree id mapped to the newly created tree id.
		Map<Integer, Integer> treeIdMap = new HashMap<Integer, Integer>();
		personalTariffCopy( copier, wrapEvent, treeIdMap );
		
		// копирование узлов ценовых деревьев
		for( Entry<Integer, Integer> treeIdEntry : treeIdMap.entrySet() )
		{
			Map<Integer, Integer> mtreeIdMap = new HashMap<Integer, Integer>();
			Integer oldTreeId = treeIdEntry.getKey();
			Integer newTreeId = treeIdEntry.getValue();
	    	
			Map<String, ColumnValue> singletonMap = Collections.singletonMap("tree_id", new ColumnValue(true, newTreeId));
			// Copies every module tree of the old tree under the new tree id without touching
			// date2. mtreeIdMap collects old to new module tree ids.
			simpleTableCopy( copier, "module_tariff_tree", wrapEvent, mtreeIdMap, "tree_id=" + oldTreeId, singletonMap, false );
			
			for( Entry<Integer, Integer> moduleTreeIdEntry : mtreeIdMap.entrySet() )
	        {
	        	// Copies the nodes of one module tree into its new counterpart.
	        	personalModuleTariffCopy( copier, wrapEvent, moduleTreeIdEntry );
			}
		}
		
		//контрагенты
		simpleTableWrap( copier, "object", wrapEvent, wrapEvent.getObjectMap() );
		for( Entry<Integer, Integer> meEntry : wrapEvent.getObjectMap().entrySet() )
		{
			int objectId = meEntry.getKey();
			int newObjectId = meEntry.getValue();

			where = "object_id=" + objectId;
			Map<String, ColumnValue> valuesPairsObjectCopy = new HashMap<String, ColumnValue>();
			valuesPairsObjectCopy.put( "object_id", new ColumnValue( true, newObjectId ) );
			copier.copyRecord( "object_param_value_address", where, valuesPairsObjectCopy );
			copier.copyRecord( "object_param_value_date", where, valuesPairsObjectCopy );
			copier.copyRecord( "object_param_value_list", where, valuesPairsObjectCopy );
			copier.copyRecord( "object_param_value_text", where, valuesPairsObjectCopy );
		}
		
		// копирование привязанных лейблов
		valuesPairs.clear();
		valuesPairs.put( "contract_id", new ColumnValue( true, newCid ) );
		copier.copyRecord( "contract_label_link", "contract_id=" + contractId, valuesPairs );
		
		// Sent after every copy, so the event carries the complete object map.
		EventProcessor.getInstance().request( wrapEvent );
	    
		return newCid;
	}
	
	private void simpleTableWrap (TableCopier copier, String tableName, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap) throws SQLException
	{
		// Default variant: periods that get copied are also closed on the old contract.
		simpleTableWrap(copier, tableName, wrapEvent, idMap, true );
	}
	
	/**
	 * Handles each row of the table whose cid is the old contract. A row whose date1 falls after
	 * the close date is moved by rewriting its cid. Otherwise, a row accepted by checkNeedWrap for
	 * its date2 is copied with date1 set to the open date and cid set to the new contract. Rows
	 * matching neither case are left untouched.
	 */
	private void simpleTableWrap (TableCopier copier, String tableName, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, boolean closePeriod) throws SQLException
	{
		Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
		valuesPairs.put( "date1", new ColumnValue( true, wrapEvent.getDateOpen() ) );
		valuesPairs.put( "cid", new ColumnValue( true, wrapEvent.getToContractId() ) );
		
		String query = "SELECT id, date1, date2 FROM "+tableName+" WHERE cid=?";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, wrapEvent.getContractId() );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
		    int id = rs.getInt( 1 );
		    Date date1 = rs.getDate( 2 );
		    Date date2 = rs.getDate( 3 );
		    
		    //если период начинается после даты закрытия - перенести на новый договор
		    if( date1 != null && TimeUtils.dateBefore( wrapEvent.getDateClose(), date1 ))
		    {
		    	copier.updateColumn( tableName, "cid", String.valueOf( wrapEvent.getToContractId() ), "id="+id );
		    }
		    else if ( wrapEvent.checkNeedWrap( date2 ) )
		    {
			    // idMap, when given, records the old row id mapped to its copy's id.
			    int newId = copier.copyRecord( tableName, "id="+id, valuesPairs );
			    if( idMap != null)
			    	idMap.put( id, newId );
			    if( closePeriod )
			    	copier.updateColumn( tableName, "date2", TimeUtils.formatSQLDate( wrapEvent.getDateClose() ),  "id="+id );
		    }
		}
		rs.close();
		ps.close();
	}
	
	private void simpleTableCopy (TableCopier copier, String tableName, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, String where, Map<String, ColumnValue> valuesPairs, boolean closePeriod) throws SQLException
	{
		// Unlike simpleTableWrap, every row matching the raw where clause is copied, whatever its
		// dates.
		String query = "SELECT id FROM "+tableName+" WHERE "+where;
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
		    int id = rs.getInt( 1 );
	
		    int newId = copier.copyRecord( tableName, "id="+id, valuesPairs );
		    if( idMap != null)
		    	idMap.put( id, newId );
		    if( closePeriod )
		    	copier.updateColumn( tableName, "date2", TimeUtils.formatSQLDate( wrapEvent.getDateClose() ),  "id="+id );
		}
		rs.close();
		ps.close();
	}
	
	/**
	 * Копирует все узлы дерева -- функция необходима для устранения зависимости внешнего ключа parent_node от самой таблицы
	 * @throws SQLException 
	 */
	private void copyTariffTreeNodes(TableCopier copier, String tableName, int mtree_id, Map<String, ColumnValue> valuesPairs) throws SQLException
	{
		// Ordering by parent_node puts root nodes (parent 0) first. Nodes that were already copied
		// as some earlier node's ancestor are skipped through idMap, which is local to this one
		// tree.
		String query = "SELECT id, parent_node FROM " + tableName + " WHERE mtree_id=" + String.valueOf( mtree_id ) + " ORDER BY parent_node, id";
		PreparedStatement ps = con.prepareStatement( query );
		String queryParent = "select parent_node, mtree_id from " + tableName + " where id=?";
		// Prepared once and reused by the recursion to look up a parent that has not been copied
		// yet.
		PreparedStatement psSelectParent = con.prepareStatement( queryParent );
		Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
		    int id = rs.getInt( 1 );
		    int parentNode = rs.getInt( 2 );
		    if (idMap.get( id ) == null)
		    {
		    	copyTariffTreeNode( id, parentNode, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent );
		    }
		}
		
		rs.close();
		psSelectParent.close();
		ps.close();
	}
	
	/**
	 * Works like simpleTableWrap on contract_tree_link, but each copied link gets a freshly
	 * created empty tree. Moved links keep their tree and are not added to idMap.
	 */
	private void personalTariffCopy(TableCopier copier, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap) throws Exception
	{
		Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
		valuesPairs.put( "date1", new ColumnValue( true, wrapEvent.getDateOpen() ) );
		valuesPairs.put( "cid", new ColumnValue( true, wrapEvent.getToContractId() ) );
		
		String query = "SELECT id, date1, date2, tree_id FROM contract_tree_link WHERE cid=?";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, wrapEvent.getContractId() );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
		    int id = rs.getInt( 1 );
		    Date date1 = rs.getDate( 2 );
		    Date date2 = rs.getDate( 3 );
		    
		    //если период начинается после даты закрытия - перенести на новый договор
		    if(date1 != null && TimeUtils.dateBefore( wrapEvent.getDateClose(), date1 ))
		    {
		    	copier.updateColumn( "contract_tree_link", "cid", String.valueOf( wrapEvent.getToContractId() ), "id="+id );
		    }
		    else if ( wrapEvent.checkNeedWrap( date2 ) )
		    {
        		TariffTreeBuilder ttb = new TariffTreeBuilder(con);
        		int treeId = ttb.createTree();
        		// valuesPairs is shared across rows, so tree_id is overwritten for each copied
        		// link.
        		valuesPairs.put( "tree_id", new ColumnValue( true, treeId ) );
		    	copier.copyRecord( "contract_tree_link", "id="+id, valuesPairs );
		    	copier.updateColumn( "contract_tree_link", "date2", TimeUtils.formatSQLDate( wrapEvent.getDateClose() ), "id="+id );
        		if( idMap != null)
        		{
        	    	// Column 4 still belongs to the current row, since the copy does not advance
        	    	// rs.
        	    	int tree_id = rs.getInt( 4 );
        	    	idMap.put( tree_id, treeId );
        		}
		    }
		}
		rs.close();
		ps.close();
	}

	/**
	 * The entry key is the old module tree id and the value is its copy. Nodes are copied with
	 * mtree_id replaced.
	 */
	private void personalModuleTariffCopy(TableCopier copier, ContractWrapEvent wrapEvent, Entry<Integer, Integer> moduleTreeIdEntry) throws SQLException
	{
		Map<String, ColumnValue> values = new HashMap<String, ColumnValue>();
		values.put( "mtree_id", new ColumnValue( true, moduleTreeIdEntry.getValue() ) );
		copyTariffTreeNodes( copier, "mtree_node", moduleTreeIdEntry.getKey(), values );
	}
	
	private String checkContract(int contractId, Date dateOpen, Date dateClose) throws BGException
	{
		// The check event has target contract 0 and its check flag set. The returned event is the
		// one whose error is read.
		ContractWrapEvent checkEvent = new ContractWrapEvent( userId, contractId, 0, dateClose, dateOpen, true );
		checkEvent = EventProcessor.getInstance().request( checkEvent );
		
		return checkEvent.getError();
	}
	
	/**
	 * Copies one node after recursively copying its parent, so the parent's new id is known. For
	 * example, node 7 with an uncopied parent 5 in the same tree first copies 5 (say as 12), then
	 * copies 7 with parent_node 12. If the parent is missing or belongs to another tree, no
	 * parent_node override is set.
	 */
	private int copyTariffTreeNode(int id, int parent_node, int mtree_id, Map<Integer, Integer> idMap, TableCopier copier, String tableName, Map<String, ColumnValue> valuesPairs, PreparedStatement psSelectParent) throws SQLException
	{
		Map<String, ColumnValue> localValuesPairs = new HashMap<String, ColumnValue>();
		// A fresh map per node keeps one node's parent_node from carrying over to a root node.
		localValuesPairs.put( "mtree_id", valuesPairs.get( "mtree_id" ) );
		
		if(0 != parent_node)
		{
			Integer newParentNode = idMap.get( parent_node );
			if( null == newParentNode )
			{
				psSelectParent.setInt( 1, parent_node );
				ResultSet rs = psSelectParent.executeQuery();
				if( rs.next() )
				{
					int parent_parent_node = rs.getInt( 1 );
		            int parent_mtree_id = rs.getInt( 2 );
		            if( parent_mtree_id == mtree_id )
		            	newParentNode = copyTariffTreeNode( parent_node, parent_parent_node, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent );
				}
				rs.close();
			}

			if( null != newParentNode )
				localValuesPairs.put( "parent_node", new ColumnValue( true, newParentNode ) );
		}
		
		int newId = copier.copyRecord( tableName, "id=" + id, localValuesPairs );
		// Recording the copy lets the outer loop and sibling nodes skip it instead of copying it
		// twice.
		idMap.put( id, newId );
        return newId;
	}
}
