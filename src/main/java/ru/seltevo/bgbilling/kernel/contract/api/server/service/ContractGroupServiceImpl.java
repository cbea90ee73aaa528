/*
 * Web service for contract groups. Single gets, updates and full lists go through a Directory
 * fetched once in init, while partial lists and deletions open a ContractGroupDao on the request
 * connection and close it afterwards.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractGroupDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService")
public class ContractGroupServiceImpl
		extends
			AbstractService
		implements
			ContractGroupService
{
	private Directory<ContractGroup> groupDirectory;

	/**
	 * Runs after injection, so context is ready. Every method except the DAO paths depends on
	 * groupDirectory being set here.
	 */
	@PostConstruct
	void init()
			throws Exception
	{
		this.groupDirectory = context.getDirectory( ContractGroup.class, 0 );
	}

	@Override
	public List<ContractGroup> contractGroupList( boolean all, String order )
			throws Exception
	{
		// For a full list the order argument is ignored.
		if( all )
		{
			return groupDirectory.list();
		}

		try( ContractGroupDao groupDao = new ContractGroupDao( getConnection() ) )
		{
			// Reached only when all is false, so the DAO is always asked for the partial list.
			return groupDao.list( all, order );
		}		
	}

	@Override
	public void contractGroupUpdate( ContractGroup contractGroup ) throws Exception
	{
		groupDirectory.update( contractGroup );
	}

	@Override
	public ContractGroup contractGroupGet( int id )
			throws Exception
	{
		return groupDirectory.get( id );
	}

	@Override
	public void contractGroupDelete( Set<Integer> ids ) throws Exception
	{
		// A null or empty set is rejected. Each id is deleted one at a time, so an exception on
		// one id stops the loop and later ids are never attempted.
		if( ids == null || ids.size() == 0 )
			throw new BGIllegalArgumentException();

		try( ContractGroupDao groupDao = new ContractGroupDao( getConnection() ) )
		{
			for( Integer id : ids )
				groupDao.delete( id );
		}
	}
}
