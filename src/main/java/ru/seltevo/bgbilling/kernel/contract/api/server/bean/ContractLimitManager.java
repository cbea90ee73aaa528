/*
 * Decides whether a contract may lower its limit now, and records a permission mode for each
 * contract. Limit rules come from numbered server setup blocks contract.limit.1, contract.limit.2
 * and so on, held in a Config subclass. getContractLimitParameters picks the first rule whose
 * label ids overlap the contract's labels. It then checks the contract's stored mode, its
 * expired-reduction counter and its counts of unpaid and partly paid reductions. It returns the
 * rule only when all checks pass, and otherwise throws a BGMessageException with a message key.
 * setLimitManageMode stores a mode and appends a log row.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class ContractLimitManager
    extends BGLogger
{
    /**
     * Status values of rows in contract_limit_manage; only the first two are counted against a
     * rule's maximums.
     */
    public static final int VPAY_NOT_PAYOFFED = 0;
    public static final int VPAY_PARTIAL_PAYOFFED = 1;
    public static final int VPAY_PAYOFFED = 2;

    public static final int VPAY_EXPIRED = 3;

    /**
     * Modes stored in contract_limit_manage_mode; any stored mode other than these two lets the
     * remaining checks run.
     */
    private static final int MODE_DISABLED = 1;
    private static final int MODE_DISABLED_FOR_EXPIRED = 2;

    /**
     * Used by every query; it is neither committed nor closed here, so the caller owns its
     * transaction and lifetime.
     */
    private Connection con;

    public ContractLimitManager( Connection con )
    {
        this.con = con;
    }

    private static final List<ContractLimitParameters> load( Setup setup )
    {
        List<ContractLimitParameters> result = new ArrayList<>();

        // Blocks are read from 1 upward, and scanning stops at the first number without label ids:
        // with blocks 1, 2 and 4 configured, only 1 and 2 load. Unset values take the defaults
        // shown, such as mindays 1, maxdays 10, minsumm 10 and minlimit -100.
        int i = 1;
        Set<Integer> contractLabelIds = null;
        while( ( contractLabelIds = getContractLabelIds( setup, i ) ) != null )
        {
            String prefix = "contract.limit." + i;
            result.add( new ContractLimitParameters( contractLabelIds,
                                                     setup.getInt( prefix + ".maxnotpayoffed", 0 ),
                                                     setup.getInt( prefix + ".maxpartialpayoffed", 0 ),
                                                     setup.getInt( prefix + ".maxexpiredforblock", 0 ),
                                                     setup.getInt( prefix + ".mindays", 1 ),
                                                     setup.getInt( prefix + ".maxdays", 10 ),
                                                     setup.getInt( prefix + ".delaydays", 30 ),
                                                     setup.getBigDecimal( prefix + ".minsumm", new BigDecimal( 10 ) ),
                                                     setup.getBigDecimal( prefix + ".maxsumm", new BigDecimal( 100 ) ),
                                                     setup.getBigDecimal( prefix + ".minlimit", new BigDecimal( -100 ) ) ) );
            i++;
        }

        return result;
    }

    /**
     * Возвращает id меток договоров для конфигурации лимита с номером n.
     * Если найдена устаревшая настройка, то логируется ошибка.
     * Схема перевода значений из старых в новые:
     *  contract.limit.XXX.groups - > contract.limit.XXX.label.ids
     */
    private static Set<Integer> getContractLabelIds( Setup setup, int n )
    {
        String ids = setup.get( "contract.limit." + n + ".label.ids", null );
        if( ids != null )
        {
            // The value is parsed into a set of integer label ids.
            return Utils.toIntegerSet( ids );
        }

        // A legacy groups key is only reported in the log and its value is not used, so the scan
        // ends at that block and later blocks are not read.
        if( setup.get( "contract.limit." + n + ".groups", null ) != null )
        {
            LogManager.getLogger().error( "ВНИМАНИЕ!!! Параметр \"contract.limit." + n + ".groups\" необходимо заменить на \"contract.limit." + n + ".label.ids\"" );
        }

        return null;
    }

    private static class Conf
        extends Config
    {
        /**
         * Filled from the server setup, not the module setup, when the setup builds this Conf.
         */
        final List<ContractLimitParameters> contractLimitParameters;

        public Conf( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
        {
            super( moduleId, moduleSetup, serverSetup );
            contractLimitParameters = ContractLimitManager.load( serverSetup );
        }
    }

    /**
     * Возвращает параметры лимита для контракта. Если возникает нарушение,
     * то бросает BGMessageException
     */
    public ContractLimitParameters getContractLimitParameters( final Setup setup, final Contract contract )
        throws BGException
    {
        return getContractLimitParameters( setup, contract.getId() );
    }

    public ContractLimitParameters getContractLimitParameters( final Setup setup, final int contractId )
        throws BGException
    {
        // Rules come from the Conf for module 0; if that holds null, they are loaded straight from
        // the given setup.
        List<ContractLimitParameters> contractLimitParameters = setup.getConfig( 0, Conf.class ).contractLimitParameters;

        if( contractLimitParameters == null )
        {
            contractLimitParameters = load( setup );
        }

        try
        {
            ContractLabelManager contractLabelManager = new ContractLabelManager( con );
            // The contract's labels are read from the database and matched against each rule's
            // label set.
            List<Integer> contractLabelIds = contractLabelManager.getContractLabelIds( contractId );

            if( getLogger().isDebugEnabled() )
            {
                getLogger().debug( "contractLimitParameters.size() = {}", contractLimitParameters.size() );
                getLogger().debug( "contractId: {}; contractLabelIds: {}", contractId, Utils.toString( contractLabelIds ) );
            }

            ContractLimitParameters l = null;
            // Rules are tried in configuration order, and the first one sharing at least one label
            // id wins. For labels {4, 7} and rules {1}, then {7, 9}, then {4}, the second rule is
            // chosen. l is reset after each miss, so it ends null only when nothing matched.
            for( ContractLimitParameters contractLimitParameter : contractLimitParameters )
            {
                l = contractLimitParameter;
                getLogger().debug( "contractLimitParameters.getContractLabelIds() = {}", Utils.toString( l.getContractLabelIds() ) );
                if( l.getContractLabelIds().stream().anyMatch( t -> contractLabelIds.contains( t ) ) )
                {
                    break;
                }
                l = null;
            }

            if( l == null )
            {
                throw new BGMessageException( "Возможность понижения лимита заблокирована (не найдена подходящая конфигурация) [contractLabelIds=" + Utils.toString( contractLabelIds ) + "]", "contractLimitManage.disabled" );
            }

            // поле РЕЖИМ и счетчик просроченных лимит-понижений хранятся в БД
            int mode = MODE_DISABLED, cnt = 0;
            String query;
            // With no row for cid the defaults stand, mode MODE_DISABLED and counter 0, so such a
            // contract is refused; if several rows match, the last one read wins.
            query = "SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?";
            try(PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, contractId );
                try(ResultSet rs = ps.executeQuery())
                {
                    while( rs.next() )
                    {
                        mode = rs.getInt( 1 );
                        cnt = rs.getInt( 2 );
                    }
                }
            }

            switch( mode )
            {
                case MODE_DISABLED:
                {
                    throw new BGMessageException( "Возможность понижения лимита заблокирована в договоре", "contractLimitManage.disabled" );
                }

                case MODE_DISABLED_FOR_EXPIRED:
                {
                    throw new BGMessageException( setup.get( "limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована" ), "contractLimitManage.disabledForExpired" );
                }

                default:
                {
                    // проверка ограничения максимального количества просроченных лимит-понижений
                    if( l.getMaxExpiredForBlock() > 0 && l.getMaxExpiredForBlock() <= cnt )
                    {
                        setLimitManageMode( 0, contractId, MODE_DISABLED_FOR_EXPIRED );

                        throw new BGMessageException( setup.get("limit.max.nopayed.msg", "Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"), "contractLimitManage.disabledForExpired" );
                    }
                }
            }

            // проверка ограничения максимального количества непогашенных лимит-понижений
            int notPayoffed = 0, partialPayoffed = 0;
            // One prepared statement counts both statuses: it runs with VPAY_NOT_PAYOFFED, then
            // parameter 2 is rebound to VPAY_PARTIAL_PAYOFFED and it runs again. COUNT without
            // grouping returns one row, so each loop assigns once.
            try(PreparedStatement ps = con.prepareStatement( "SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?" ))
            {
                ps.setInt( 1, contractId );
                ps.setInt( 2, VPAY_NOT_PAYOFFED );
                try(ResultSet rs = ps.executeQuery())
                {
                    while( rs.next() )
                    {
                        notPayoffed = rs.getInt( 1 );
                    }
                }

                // проверка ограничения максимального количества не полностью погашенных лимит-понижений
                ps.setInt( 2, VPAY_PARTIAL_PAYOFFED );
                try(ResultSet rs = ps.executeQuery())
                {
                    while( rs.next() )
                    {
                        partialPayoffed = rs.getInt( 1 );
                    }
                }
            }

            // Both counts must be within their maximums. With the default maximums of 0, a single
            // unpaid or partly paid reduction refuses the request; a maxnotpayoffed of 2 allows up
            // to 2 unpaid ones.
            if( l.getMaxNotPayoffed() >= notPayoffed && l.getMaxPartialPayoffed() >= partialPayoffed )
            {
                // все проверки успешны, возвращаем лимит контракта
                return l;
            }

            throw new BGMessageException( setup.get("limit.max.current.msg", "Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений" ), "contractLimitManage.limited" );
        }
        catch( SQLException e )
        {
            // Only SQL failures are wrapped here; the BGMessageExceptions thrown above are not
            // caught by this block.
            throw new BGException( e );
        }
    }

    /**
     * userId is stored only in the log row; getContractLimitParameters passes 0 when it blocks a
     * contract automatically.
     */
    public void setLimitManageMode( int userId, int contractId, int mode )
        throws BGException
    {
        boolean update = false;

        // Updating an existing row also resets the expired-reduction counter cnt to 0.
        String query = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, mode );
            ps.setInt( 2, 0 );
            ps.setInt( 3, contractId );

            update = ps.executeUpdate() > 0;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }

        // No row matched, so one is inserted with only cid and mode; this insert does not set cnt.
        if( !update )
        {
            query = "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
            try(PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, contractId );
                ps.setInt( 2, mode );

                ps.executeUpdate();
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }

        // Each call appends one log row with the database's current time, the user id, the mode
        // and the contract id, in that positional order, even when the mode did not change.
        query = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
        try
        {
            try(PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, userId );
                ps.setInt( 2, mode );
                ps.setInt( 3, contractId );

                ps.executeUpdate();
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
