/*
 * Web service that manages contract parameter groups, their attributes, and the items of list and
 * multi-list parameters. Most calls go through context directories, each keyed by bean class and a
 * number: 0 for group and attribute directories, and parameterTypeId for list items. Every method
 * that changes data schedules a ContractParameterGroupModifiedEvent, a
 * ContractParameterGroupAttrModifiedEvent, or both, through publishAfterCommit, so listeners hear
 * of the change only after the commit. contractParameterGroupJson builds a JSON summary from the
 * group-to-parameter link table, the counts of patterns and contracts that use each group, and the
 * group names.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService")
public class ContractParameterServiceImpl
		extends
			AbstractService
		implements
			ContractParameterService
{

	@Override
	public ContractParameterGroup contractParameterGroupGet( final int id )
			throws Exception
	{
		return context.getDirectory( ContractParameterGroup.class, 0 ).get( id );
	}

	@Override
	public List<ContractParameterGroup> contractParameterGroupList() throws Exception
	{
		// The raw Class cast lets the directory's list be returned as the declared List type.
		return context.getDirectory( (Class) ContractParameterGroup.class, 0 ).list();
	}

	/**
	 * string:     string[]
	 *
	 *     id                      номер набора
	 *     title                   название набора
	 *     patterns                количество шаблонов договоров с этим набором
	 *     contracts               количество договоров с этим набором
	 *     parameterIds        	   идентификаторы привязанных параметров
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String contractParameterGroupJson() throws Exception
	{
		// The request connection is shared by the statement and all three DAOs. Only the statement
		// and the result set are closed here.
		Connection con = getConnection();

		try
		(
			Statement statement = con.createStatement();
			ResultSet rs = statement.executeQuery( "SELECT * FROM contract_parameter_group" );
		)
		{
			final ContractPatternDao contractPatternDao = new ContractPatternDao( con );
			final ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao( con );

			// Both maps go from group id to a count. A group absent from a map gets 0 below.
			final Map<Integer, Integer> groupContractMap = new ContractManager( con ).getContractParameterGroupCountMap();
			final Map<Integer, Integer> patternMap = contractPatternDao.getPatternParameterGroupCountMap();

			final Map<Integer, List<Integer>> groupParameterIds = new HashMap<>();
			while( rs.next() )
			{
				final int groupId = rs.getInt( "gid" );
				// Collects parameter ids by group. Rows (gid 1, pid 5), (1, 7) and (2, 5) give {1:
				// [5, 7], 2: [5]}.
				final List<Integer> list = groupParameterIds.getOrDefault( groupId, new ArrayList<>() );
				list.add( rs.getInt( "pid" ) );
				groupParameterIds.put( groupId, list );
			}

			final JSONArray array = new JSONArray();
			contractParameterGroupNameDao.reset();
			// Output follows the name DAO's list. A group id with link rows but no name entry
			// never appears, and a named group with no links gets "" for parameterIds.
			for( ContractParameterGroupName groupName : contractParameterGroupNameDao.list() )
			{
				final JSONObject json = new JSONObject();
				json.put( "id", groupName.getId() );
				json.put( "title", groupName.getTitle() );
				json.put( "patterns", patternMap.getOrDefault( groupName.getId(), 0 ) );
				json.put( "contracts", groupContractMap.getOrDefault( groupName.getId(), 0 ) );
				// The ids are sent as a single string built by Utils.toString, not as a JSON
				// array.
				json.put( "parameterIds",
						groupParameterIds.containsKey( groupName.getId() )
								?
								Utils.toString( (Iterable) groupParameterIds.get( groupName.getId() ) )
								:
								"" );
				array.put( json );
			}

			return array.toString();
		}
	}

	@Override
	public int contractParameterGroupUpdate( ContractParameterGroup group ) throws Exception
	{
		context.getDirectory( ContractParameterGroup.class, 0 ).update( group );
		// Published after commit, so a rolled-back update sends no event. All event arguments
		// other than userId are null.
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );

		return group.getId();
	}

	@Override
	public void contractParameterGroupDelete( int id ) throws Exception
	{
		context.getDirectory( ContractParameterGroup.class, 0 ).delete( id );
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
	}

	@Override
	public List<ContractParameterListItem> contractParameterListItemList( int parameterTypeId ) throws Exception
	{
		// List items are scoped by parameter type, so each list parameter has its own directory.
		return context.getDirectory( (Class) ContractParameterListItem.class, parameterTypeId ).list();
	}

	@Override
	public List<ContractParameterMultiListItem> contractParameterMultiListItemList( int parameterTypeId ) throws Exception
	{
		return context.getDirectory( (Class) ContractParameterMultiListItem.class, parameterTypeId ).list();
	}

	@Override
	public int contractParameterListItemUpdate( int parameterTypeId, ContractParameterListItem item ) throws Exception
	{
		context.getDirectory( ContractParameterListItem.class, parameterTypeId ).update( item );
		// A change to a list item publishes both events, and the attribute event comes first.
		context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );

		return item.getId();
	}

	@Override
	public int contractParameterMultiListItemUpdate( int parameterTypeId, ContractParameterMultiListItem item ) throws Exception
	{
		context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).update( item );
		context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );

		return item.getId();
	}

	@Override
	public void contractParameterListItemDelete( int parameterTypeId, int id )  throws Exception
	{
		context.getDirectory( ContractParameterListItem.class, parameterTypeId ).delete( id );
		context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
	}

	@Override
	public void contractParameterMultiListItemDelete( int parameterTypeId, int id )  throws Exception
	{
		context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).delete( id );
		context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
	}

	@Override
	public ContractParameterGroupAttr contractParameterGroupAttrGet( int id ) throws Exception
	{
		return context.getDirectory( ContractParameterGroupAttr.class, 0 ).get( id );
	}

	@Override
	public List<ContractParameterGroupAttr> contractParameterGroupAttrList() throws Exception
	{
		return context.getDirectory( (Class) ContractParameterGroupAttr.class, 0 ).list();
	}

	@Override
	public int contractParameterGroupAttrUpdate( ContractParameterGroupAttr attr ) throws Exception
	{
		context.getDirectory( ContractParameterGroupAttr.class, 0 ).update( attr );
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
		return attr.getId();
	}

	@Override
	public void contractParameterGroupAttrDelete( int id ) throws Exception
	{
		context.getDirectory( ContractParameterGroupAttr.class, 0 ).delete( id );
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
	}

	@Override
	public void contractParameterGroupUpdateLink( int contractParameterGroupId, Set<Integer> parameterIds ) throws Exception
	{
		try( ContractParameterGroupAttrDao dao = new ContractParameterGroupAttrDao( getConnection() ) )
		{
			// The DAO is closed before the event is scheduled, and the event still fires only
			// after commit.
			dao.updateLink( contractParameterGroupId, parameterIds );
		}
		context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );
	}

	/**
	 * Установка позиции параметров договора в наборе
	 *
	 * @param list
	 * @throws Exception
	 */
	@Override
	public void contractParameterGroupAttrOrderSet( List<ContractParameterGroupAttr> list ) throws Exception
	{
		try( ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao( getConnection() ) )
		{
			// Publishes only the attribute event, unlike the link update, which publishes the
			// group event.
			contractParameterGroupAttrDao.updateOrderPosition( list );
			context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
		}
	}

	/**
	 * Получение форматов телефонов из конфига
	 *
	 * @return
	 * @throws Exception
	 */
	@Override
	public String paramPhoneFormats() throws Exception
	{
		// Reads the global Setup rather than this service's getSetup(), and returns the raw
		// configured string.
		return Setup.getSetup().get( "phones.formats" );
	}
}
