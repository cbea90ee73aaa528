/*
 * Reads and writes rows of the contract_tariff table and the per-tariff variable values kept in
 * contract_tariff_vars, using the connection passed to the constructor for every statement.
 * getFromRS turns a row into a ContractTariff, and the base class's get and list methods rely on
 * it. updateImpl either inserts or updates, depending on the id. The list methods, getFirst and
 * checkDoubleTariffForContract answer date-based questions. The variable methods join tariff_vars
 * with the contract's own values. Each delete removes the dependent contract_tariff_vars rows
 * before the tariff rows. No method here commits or rolls back.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

public class ContractTariffDao extends AbstractIdDao<ContractTariff> {

    public ContractTariffDao( final Connection con ) {

        super( con, 0, "contract_tariff" );
    }

    @Override
    protected ContractTariff getFromRS( ResultSet rs ) throws SQLException {

        // Column names must match the contract_tariff schema. A null date1 or date2 is passed into
        // the Period as it was converted.
        return ContractTariff.builder()
                .setId( rs.getInt( "id" ) )
                .setContractId( rs.getInt( "cid" ) )
                .setPeriod( new Period(
                        TimeUtils.convertSqlDateToDate(rs.getDate( "date1" ) ),
                        TimeUtils.convertSqlDateToDate(rs.getDate( "date2" ) )
                ) )
                .setTariffPlanId( rs.getInt( "tpid" ) )
                .setTariffGroupId( rs.getInt("tariff_group_id"))
                .setComment( rs.getString( "comment" ) )
                .setPosition( rs.getInt( "pos" ) )
                .setEntityModuleId( rs.getInt( "emid" ) )
                .setEntityId( rs.getInt( "eid" ) )
                .setReplacedFromContractTariffId( rs.getInt( "replaced_from" ) )
                .build();
    }

    @Override
    protected void updateImpl( ContractTariff contractTariff ) throws SQLException {

        Objects.requireNonNull( contractTariff );

        // An id above zero means the row already exists and is updated. Otherwise a new row is
        // inserted and gets its id afterwards.
        boolean update = contractTariff.getId() > 0;

        int count = -1;

        // This check runs only when the tariff replaces another one. It counts other rows that
        // point at the same replaced_from, leaving out this row when updating, so a tariff can be
        // replaced only once. If there is no replacement, count stays -1 and the check further
        // down passes.
        if( contractTariff.getReplacedFromContractTariffId() > 0 ) {
            String query = "SELECT count(*) FROM " + tableName + " WHERE replaced_from=?" + (update ? " AND id<>?" : "");
            try( PreparedStatement psSelect = con.prepareStatement( query ) ) {
                psSelect.setInt( 1, contractTariff.getReplacedFromContractTariffId() );
                if( update ) {
                    psSelect.setInt( 2, contractTariff.getId() );
                }
                try( ResultSet rs = psSelect.executeQuery() ) {
                    while( rs.next() ) {
                        count = rs.getInt( 1 );
                    }
                }
            }
        }

        // The bound parameters below must follow this column order exactly. On update, the id for
        // the WHERE clause is bound last.
        String query = sqlCommandAndTable( update ) + " SET cid=?, date1=?, date2=?, tpid=?, comment=?, pos=?, emid=?, eid=?, replaced_from=?, tariff_group_id=?" + sqlWhereId( update );

        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {

            // The duplicate check is made before any parameter is bound or executed, so nothing is
            // written when it fails.
            if( count >= 1 ) {
                throw new SQLException( "Дублирование смены тарифа" );
            }

            int parameterIndex = 1;
            ps.setInt( parameterIndex++, contractTariff.getContractId() );
            ps.setDate( parameterIndex++, TimeUtils.convertDateToSqlDate( contractTariff.getPeriod().getDateFrom() ) );
            ps.setDate( parameterIndex++, TimeUtils.convertDateToSqlDate( contractTariff.getPeriod().getDateTo() ) );
            ps.setInt( parameterIndex++, contractTariff.getTariffPlanId() );
            ps.setString( parameterIndex++, contractTariff.getComment() );
            ps.setInt( parameterIndex++, contractTariff.getPosition() );
            ps.setInt( parameterIndex++, contractTariff.getEntityMid() );
            ps.setInt( parameterIndex++, contractTariff.getEntityId() );
            ps.setInt( parameterIndex++, contractTariff.getReplacedFromContractTariffId() );
            ps.setInt( parameterIndex++, contractTariff.getTariffGroupId() );
            if( update ) {
                ps.setInt( parameterIndex++, contractTariff.getId() );
            }

            ps.executeUpdate();

            // Only inserts read back the generated key, which the statement requested through
            // RETURN_GENERATED_KEYS. This gives the caller's object its new id.
            if( !update ) {
                contractTariff.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    public List<ContractTariff> list( int contractId, LocalDate date ) throws SQLException {
    	// Passing emid=0 and eid=0 limits the result to contract-wide tariffs that are not bound
    	// to an entity.
    	return list( contractId, date, 0, 0 );
    }

    public List<ContractTariff> list( int contractId, LocalDate date, int emid, int eid ) throws SQLException {
        List<ContractTariff> result = new ArrayList<>();
        // When emid is zero or more, rows must match emid and eid exactly. A negative emid falls
        // back to contract-wide rows. If date is null, the first placeholder makes the whole date
        // test true and every matching row comes back. Otherwise a row must have started by the
        // date and not ended before it. For example, a row whose date2 falls the day before the
        // date is dropped. Results are ordered by date1.
        String query = "SELECT * FROM "+ tableName +" WHERE cid=? AND "+ (emid >= 0 ?  "emid="+emid+" AND eid="+ eid : "emid=0 AND eid=0") +" AND ( ? IS NULL OR (( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )) ) ORDER BY date1";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            java.sql.Date sqlDate = TimeUtils.convertLocalDateToSqlDate( date );
            ps.setInt( 1, contractId );
            ps.setDate( 2, sqlDate );
            ps.setDate( 3, sqlDate );
            ps.setDate( 4, sqlDate );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        return result;
    }

    public ContractTariff getFirst( int contractId, LocalDate date ) throws SQLException {
        List<ContractTariff> list = list( contractId, date );
        // Returns the row with the earliest date1 among the tariffs active on the date, or null
        // when none matches.
        return list.size() > 0 ? list.get( 0 ) : null;
    }

    @Override
    public int delete( int id ) throws SQLException {
        // Variable values are removed first so that no contract_tariff_vars row is left pointing
        // at the deleted tariff id.
        String query = "DELETE FROM contract_tariff_vars WHERE contract_tariff_id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }

        return super.delete( id );
    }

    /**
     * Returns true if any tariff row of the same plan on this contract overlaps the range from
     * date1 to date2. A null bound on either side counts as open. Example: an existing row runs
     * from day 10 with no end and the new range is day 1 to day 5. The test date1<=? gives 10<=5,
     * which is false, so there is no overlap. With the new range open-ended, the same row
     * overlaps.
     */
    public boolean checkDoubleTariffForContract(int contractId, int tpid, LocalDate date1, LocalDate date2) throws SQLException {

        boolean next;

        String query = "SELECT * FROM " + tableName
                + " WHERE cid=? AND tpid=? AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR ?<=date2)";

        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, tpid);
            // The placeholders take date2 twice (the null test, then the comparison with the row's
            // date1), then date1 twice (the same for the row's date2).
            ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate( date2 ) );
            ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate( date2 ) );
            ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate( date1 ) );
            ps.setDate(index++, TimeUtils.convertLocalDateToSqlDate( date1 ) );

            try( ResultSet rs = ps.executeQuery() ) {
                next = rs.next();
            }
        }

        return next;
    }

    public List<ContractTariffVar> getContractTariffVars( int contractTariffId ) throws SQLException {

        // The contract tariff supplies the plan id. When it does not exist, the query below has no
        // join and no filter, so it reads every tariff variable and no values.
        ContractTariff contractTariff = get( contractTariffId );

        List<ContractTariffVar> list = new ArrayList<>();

        boolean addContractTariffVar = contractTariff != null;

        // The LEFT JOIN keeps every variable of the plan, plus those with tariff_id 0, even when
        // the contract has no value for them. In that case value is null.
        String query = "SELECT * FROM tariff_vars AS tv" +
                (addContractTariffVar ? " LEFT JOIN  contract_tariff_vars AS ctv ON ctv.tariff_var_id=tv.id AND ctv.contract_tariff_id=? WHERE tv.tariff_id IN ( ?, 0 )" : "");
        try(
            PreparedStatement psSelect = con.prepareStatement( query );
        ) {
            if( addContractTariffVar ) {
                psSelect.setInt( 1, contractTariffId );
                psSelect.setInt( 2, contractTariff.getTariffPlanId() );
            }
            try( ResultSet rs = psSelect.executeQuery() ) {
                while( rs.next() ) {

                    // A variable with a top_id and an empty own default takes the parent's default
                    // instead.
                    int topId = rs.getInt( "top_id" );
                    String defaultValue = rs.getString( "default_value" ) ;
                    String parentDefaultvalue = rs.getString( "parent_default_value" );

                    TariffVar tariffVar = TariffVar.builder()
                            .setId( rs.getInt( "id" ) )
                            .setTariffPlanId( rs.getInt( "tariff_id" ) )
                            .setType( TariffVarType.getTariffVarTypeByCode( rs.getString( "type" ) ) )
                            .setModuleId( rs.getInt( "module_id" ) )
                            .setTitle( rs.getString( "title" ) )
                            .setDefaultValue( topId > 0 &&  defaultValue.isEmpty() ? parentDefaultvalue : defaultValue )
                            .build();

                    ContractTariffVar contractTariffVar = ContractTariffVar.builder()
                            .setTariffVar( tariffVar )
                            .setContractTariffId( contractTariffId )
                            .build();

                    // The value column exists only when the join was added, so it is read only in
                    // that case.
                    if( addContractTariffVar ) {
                        contractTariffVar.setValue( rs.getString( "value" ) );
                    }
                    list.add( contractTariffVar );
                }
            }
        }
        return list;
    }

    public ContractTariffVar getContractTariffVar( int contractTariffId, int tariffVarId ) throws SQLException {

        ContractTariffVar contractTariffVar = null;

        ContractTariff contractTariff = get( contractTariffId );

        if( contractTariff != null ) {

            // Looks up one variable together with this contract tariff's value, which may be null.
            // The method returns null when the contract tariff or the variable id is missing. If
            // several rows come back, the last one wins.
            String query = "SELECT * FROM tariff_vars AS tv LEFT JOIN  contract_tariff_vars AS ctv ON ctv.tariff_var_id=tv.id AND ctv.contract_tariff_id=? WHERE tv.id=?";
            try(
                PreparedStatement ps = con.prepareStatement( query );
            ) {
                ps.setInt( 1, contractTariffId );
                ps.setInt( 2, tariffVarId );
                try( ResultSet rs = ps.executeQuery() ) {
                    while( rs.next() ) {
                        TariffVar tariffVar = TariffVar.builder()
                                .setId( rs.getInt( "id" ) )
                                .setTariffPlanId( rs.getInt( "tariff_id" ) )
                                .setType( TariffVarType.getTariffVarTypeByCode( rs.getString( "type" ) ) )
                                .setModuleId( rs.getInt( "module_id" ) )
                                .setTitle( rs.getString( "title" ) )
                                .setDefaultValue( rs.getString( "default_value" ) )
                                .build();
                        contractTariffVar = ContractTariffVar.builder()
                                .setTariffVar( tariffVar )
                                .setContractTariffId( contractTariffId )
                                .setValue( rs.getString( "value" ) )
                                .build();
                    }
                }
            }
        }

        return contractTariffVar;
    }

    public void updateContractTariffVar( ContractTariffVar contractTariffVar ) throws SQLException {

        Objects.requireNonNull( contractTariffVar );

        String queryUpdate = "UPDATE contract_tariff_vars SET value=? WHERE tariff_var_id=? AND contract_tariff_id=?";
        String queryInsert = "INSERT INTO contract_tariff_vars SET tariff_var_id=?, contract_tariff_id=?, value=?";

        try(
            PreparedStatement psUpdate = con.prepareStatement( queryUpdate );
            PreparedStatement psInsert = con.prepareStatement( queryInsert );
        ) {
            psUpdate.setString( 1, contractTariffVar.getValue() );
            psUpdate.setInt( 2, contractTariffVar.getTariffVar().getId() );
            psUpdate.setInt( 3, contractTariffVar.getContractTariffId() );
            // Works as an upsert. The update runs first, and only when it reports no affected rows
            // is a new value row inserted in this MySQL-style SET form.
            if( psUpdate.executeUpdate() == 0 ) {
                psInsert.setInt( 1, contractTariffVar.getTariffVar().getId() );
                psInsert.setInt( 2, contractTariffVar.getContractTariffId() );
                psInsert.setString( 3, contractTariffVar.getValue() );
                psInsert.executeUpdate();
            }
        }
    }

    public void deleteContractTariffVar( ContractTariffVar contractTariffVar ) throws SQLException {

        Objects.requireNonNull( contractTariffVar );

        // Removes only the contract's value. The tariff variable definition in tariff_vars is left
        // untouched.
        String query = "DELETE FROM contract_tariff_vars WHERE tariff_var_id=? AND contract_tariff_id=?";
        try(
            PreparedStatement psDelete = con.prepareStatement( query );
        ) {
            psDelete.setInt(1, contractTariffVar.getTariffVar().getId() );
            psDelete.setInt(2, contractTariffVar.getContractTariffId() );

            psDelete.executeUpdate();
        }
    }

    public void deleteContractTariffs(int contractId) throws SQLException {
        // The join-based delete of variable values must run before the tariffs are deleted. Once
        // the tariff rows are gone, this join would match nothing and the values would remain.
        String query = "DELETE tv FROM contract_tariff_vars tv JOIN " + tableName + " ct ON ct.id=tv.contract_tariff_id WHERE ct.cid=?";
        try (PreparedStatement psDelete = con.prepareStatement( query )) {
            psDelete.setInt(1, contractId);
            psDelete.executeUpdate();
        }

        query = "DELETE FROM " + tableName + " WHERE cid=?";
        try (PreparedStatement psDelete = con.prepareStatement( query )) {
            psDelete.setInt(1, contractId);
            psDelete.executeUpdate();
        }
    }
}
