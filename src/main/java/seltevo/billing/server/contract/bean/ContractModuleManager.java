package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;

/**
 * An entity of the contract-module control
 */
public class ContractModuleManager
{
	/**
	 * Never closed here; statements are closed and the caller closes the connection.
	 */
	private Connection con;
	
	private static final String TABLE_NAME = "contract_module";
	
	/**
	 * Constructor.
	 * 
	 * @param con Database connection
	 */
	public ContractModuleManager( Connection con)
	{
		this.con = con;
	}

	/**
	 * Obtain a list of modules available to working with a contract 
	 * 
	 * @param contractId contract.id. 
	 * @return a list of modules
	 * @throws BGException 
	 */	
	public List<BGModule> getContractModules( int contractId) 
		throws BGException
	{
		return ModuleCache.getInstance().getModulesListWithIds( getContractModuleSet( contractId ) );
	}

	/**
	 * Obtain a set of module ids available for work with the contract 
	 * 
	 * @param contractId contract.id
	 * @return a set of module ids
	 * @throws BGException 
	 */
	public Set<Integer> getContractModuleSet( int contractId) 
		throws BGException
	{
		Set<Integer> result = new HashSet<Integer>();
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT mid FROM contract_module WHERE cid=?" ) )
			{
				ps.setInt( 1, contractId );
				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
						result.add( rs.getInt(1) );
				}
			}
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Obtain contract modules map registered in the database.
	 * 
	 * @return map <ID лицевого счета, Набор идентификаторов модулей>
	 * @throws BGException 
	 */
	public Map<Integer, Set<Integer> > getContractModuleMap() 
		throws BGException
	{
		Map<Integer, Set<Integer> > result = new HashMap<Integer, Set<Integer> >();		
		// Grouping relies on ORDER BY cid: a new set starts only when cid changes. Without the
		// sort, a cid seen again later would replace its earlier set. Contracts without modules
		// are absent from the map.
		String query = "SELECT cid, mid FROM "+TABLE_NAME +" ORDER BY cid";
		try( Statement ps = con.createStatement(); ResultSet rs = ps.executeQuery( query ))
		{	
			int currentContractId = 0;
			Set<Integer> moduleIds = new HashSet<Integer>();
			while( rs.next() )
			{
				int contractId = rs.getInt( 1 );
				if( currentContractId != contractId)
				{
					currentContractId = contractId;
					result.put( contractId, moduleIds = new HashSet<Integer>() );			
				}
				moduleIds.add( rs.getInt( 2 ));							
			}	
		}
		catch( Exception ex)
		{
			throw new BGException(ex);
		}
		return result;
	}
		
	/**
	 * Добавить лицевому счету модуль.
	 * 
	 * @param contractId contract.id
	 * @param moduleId module id
	 * @throws BGException 
	 */
	public void addContractModule( int contractId, int moduleId) 
		throws BGException
	{
		try
		{
			// The count check means a repeated call for an existing pair inserts nothing. INSERT
			// ... SET is MySQL syntax.
			boolean needInsert = false;
			// если работаем через connection из пула, PreparedStatement необходимо закрыть, connection будем закрывать в вызывающем методе.
						
			String query = "SELECT COUNT(*) FROM "+TABLE_NAME +" WHERE cid=? AND mid=?";			
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
				needInsert = rs.getInt( 1 ) == 0;
			rs.close();
			ps.close();
	
			if( needInsert )
			{			
				ps = con.prepareStatement( "INSERT INTO "+TABLE_NAME +" SET cid=?, mid=?" );
				ps.setInt( 1, contractId );
				ps.setInt( 2, moduleId );
				ps.executeUpdate();
				ps.close();
			}			
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}
		
	/**
	 * Delete a module from the lists of the contract modules.
	 * 
	 * @param contractId contractId.contract
	 * @param moduleId module id
	 * @throws BGException 
	 */
	public void deleteContractModule( int contractId, int moduleId) 
		throws BGException
	{
		// The first event, with the check flag true, lets modules refuse the removal; a non-blank
		// error aborts before any change. Only then does the second event perform module actions,
		// and the row is deleted last.
		try
		{
			// if you are working with connection from the pool, 
			// PreparedStatement use is required to close it here, connection will be closed in calling method.
			
			// check ability to delete module from contract
			ContractDeleteEvent event = EventProcessor.getInstance().request( 
				new ContractDeleteEvent( moduleId, 0, contractId, true ));
			if( !Utils.isBlankString( event.getError() ))
				throw new BGException( event.getError() );
	
			// perform module actions upon deleting it from the contract
			EventProcessor.getInstance().request( 
				new ContractDeleteEvent( moduleId, 0, contractId, false ));
				
			String query = "DELETE FROM "+TABLE_NAME +" WHERE cid=? AND mid=?";				
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, contractId );
			ps.setInt( 2, moduleId );
			ps.executeUpdate();
			ps.close();
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}
}
