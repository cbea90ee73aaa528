/*
 * Web service for notes attached to contracts. Before it returns, deletes or saves a note, each
 * call checks that the note belongs to the contract id it was given. A single ContractNoteDao,
 * built in init, serves every call.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractNoteDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService")
public class ContractNoteServiceImpl
		extends
			AbstractService
		implements
			ContractNoteService
{
	/**
	 * Built once in init on the connection available then, and reused by every method.
	 */
	private ContractNoteDao contractNoteDao;
	
	@PostConstruct
	void init()
	{
		contractNoteDao = new ContractNoteDao( getConnection() );
	}

	@Override
	public List<ContractNote> contractNoteList( int contractId,
			boolean customer ) throws Exception
	{
		return contractNoteDao.list( contractId, customer );
	}

	@Override
	public void contractNoteDelete( int contractId, int id ) throws Exception
	{
		// Проверить, что уведомление действительно относится к указанному договору.
		ContractNote cn = contractNoteDao.get( id );
		// A missing note and a note of another contract raise the same exception, so the caller
		// cannot tell the two apart.
		if( cn == null|| cn.getContractId() != contractId )
			throw new BGIllegalArgumentException();
		
		contractNoteDao.delete( id );
	}
	
	@Override
	public int contractNoteUpdate( int contractId, ContractNote contractNote )
			throws Exception
	{
		if( contractNote == null )
			throw new BGIllegalArgumentException( "contractNotification" );
		
		// Если договор не указан или договоры не совпадают - выбросить исключение.
		if( contractNote.getContractId() <= 0 || contractNote.getContractId() != contractId )
			throw new BGIllegalArgumentException( "contractId" );
		
		// Проставление реального идентфикатора текущего пользователя.
		contractNote.setUserId( userId );
		contractNoteDao.update( contractNote );
		
		// Returns whatever id the bean holds after the DAO update.
		return contractNote.getId();
	}

	@Override
	public ContractNote contractNoteGet( int contractId, int contractNoteId )
			throws Exception
	{
		// Проверить, что уведомление относится к указанному договору.
		ContractNote cn = contractNoteDao.get( contractNoteId );
		// Unlike delete, a missing note returns null instead of throwing. Only a note that belongs
		// to another contract is rejected.
		if( cn != null && cn.getContractId() != contractId )
			throw new BGIllegalArgumentException();

		return cn;
	}
}
