/*
 * Deprecated web service endpoint for contract parameter preferences that hands reads, updates,
 * moves and sort changes to a ContractParameterPrefDao. All methods share one DAO, built from the
 * service connection the first time any method needs it. The update path checks its input, keeps
 * the stored type for existing records, queues two modification events for after commit, and then
 * writes.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

@Deprecated
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld")
public class ContractParameterServiceOldImpl
    extends AbstractService
    implements ContractParameterServiceOld
{
    /**
     * Stays null until the first call to getPrefDao, which builds it once and keeps it for the
     * rest of this service instance.
     */
    private ContractParameterPrefDao dao = null;

    private ContractParameterPrefDao getPrefDao()
    {
        if (dao == null) {
            // Built from the connection current at the first call; later calls reuse that DAO and
            // do not call getConnection again.
            dao = new ContractParameterPrefDao(getConnection());
        }

        return dao;
    }

    @Override
    public ContractParameterPref getContractParameterPref( final int id )
        throws Exception
    {
        return getPrefDao().get( id );
    }

    @Override
    public List<ContractParameterPref> getContractParameterPrefList( final int paramType )
        throws Exception
    {
        // The integer parameter type is turned into ContractParameterPrefType before the lookup,
        // so callers pass the numeric code rather than the enum.
        return getPrefDao().getContractParameterPrefList( ContractParameterPrefType.getType( paramType ) );
    }

    @Override
    public int updateContractParametersPref( final ContractParameterPref paramPref )
        throws Exception
    {
        // Rejects a null bean, a missing title or an unknown type before any database access.
        if( paramPref == null || paramPref.getTitle() == null || paramPref.getType() == ContractParameterPrefType.TYPE_UNKNOWN ) {
            throw new BGIllegalArgumentException();
        }

        // An id above zero means an existing record, so the stored row is loaded; an id of zero or
        // less skips this and goes straight to the write.
        if( paramPref.getId() > 0 ) {
            final ContractParameterPref oldPref = getPrefDao().get( paramPref.getId() );

            if( oldPref == null ) {
                throw new BGMessageException( "Обновление не существующего типа параметра!" );
            }

            // The stored type overwrites the incoming one, so an update can never change the type
            // of an existing preference, even though the incoming type passed the check above.
            paramPref.setType( oldPref.getType() );
        }

        // Both events are only queued here and are published only once the transaction commits, so
        // listeners see nothing if the write fails.
        context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userId, null, null));
        context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));

        getPrefDao().update( paramPref );

        // Returns the id read from the bean after the DAO write, so for a new record it is
        // whatever value the DAO leaves in the bean.
        return paramPref.getId();
    }

    @Override
    public void moveContractParameterPref( final int paramPrefId, boolean direction )
        throws Exception
    {
        getPrefDao().moveParam( paramPrefId, direction );
    }

    @Override
    public void updateSortPosition( final List<ContractParameterPref> list )
        throws Exception
    {
        getPrefDao().updateSortPosition( list );
    }
}
