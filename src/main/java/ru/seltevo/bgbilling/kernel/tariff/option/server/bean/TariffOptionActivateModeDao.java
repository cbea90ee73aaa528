package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.TimeUtils;

/**
 * Режимы активации тарифных опций (таблица tariff_option_activate_mode).
 */
public class TariffOptionActivateModeDao
{
    private static final String SELECT = "SELECT m.*, ct.title AS charge_type_title FROM tariff_option_activate_mode AS m"
        + " LEFT JOIN contract_charge_types AS ct ON ct.id=m.charge_type_id";

    private final Connection con;

    public TariffOptionActivateModeDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Режим по коду или null.
     */
    public TariffOptionActivateMode get( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( SELECT + " WHERE m.id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
    }

    /**
     * Режимы опции, доступные на дату date (null - все режимы), по порядку.
     */
    public List<TariffOptionActivateMode> getOptionActivateModeList( int optionId, Date date )
        throws SQLException
    {
        List<TariffOptionActivateMode> result = new ArrayList<>();

        String query = SELECT + " WHERE m.option_id=?"
            + ( date != null ? " AND (m.date1 IS NULL OR m.date1<=?) AND (m.date2 IS NULL OR m.date2>=?)" : "" )
            + " ORDER BY m.pos, m.id";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, optionId );
            if( date != null )
            {
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }

        return result;
    }

    /**
     * Сохраняет режимы опции: режимы с кодом больше 0 обновляются, новые добавляются, режимы опции,
     * которых нет в списке, удаляются. Коды новых режимов записываются в переданные объекты.
     */
    public void updateTariffOptionActivateModeList( int optionId, List<TariffOptionActivateMode> modeList )
        throws SQLException
    {
        List<Integer> keepIds = new ArrayList<>();
        if( modeList != null )
        {
            int pos = 0;
            for( TariffOptionActivateMode mode : modeList )
            {
                mode.setOptionId( optionId );
                update( mode, pos++ );
                keepIds.add( mode.getId() );
            }
        }

        StringBuilder query = new StringBuilder( "DELETE FROM tariff_option_activate_mode WHERE option_id=?" );
        if( !keepIds.isEmpty() )
        {
            query.append( " AND id NOT IN (" );
            for( int i = 0; i < keepIds.size(); i++ )
            {
                query.append( i > 0 ? ",?" : "?" );
            }
            query.append( ")" );
        }

        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            int index = 1;
            ps.setInt( index++, optionId );
            for( Integer id : keepIds )
            {
                ps.setInt( index++, id );
            }
            ps.executeUpdate();
        }
    }

    private void update( TariffOptionActivateMode mode, int pos )
        throws SQLException
    {
        boolean insert = mode.getId() <= 0;
        String query = ( insert ? "INSERT INTO" : "UPDATE" ) + " tariff_option_activate_mode SET option_id=?, title=?, date1=?, date2=?,"
            + " period_mode=?, period_col=?, activate_period=?, deactivation_mode=?, reactivation_mode=?, delete_mode=?,"
            + " delete_charge_mode=?, charge_type_id=?, charge_summa=?, pos=?" + ( insert ? "" : " WHERE id=?" );

        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setInt( index++, mode.getOptionId() );
            ps.setString( index++, mode.getTitle() );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
            ps.setInt( index++, mode.getPeriodMode() );
            ps.setInt( index++, mode.getPeriodCol() );
            ps.setString( index++, mode.getActivatePeriod() );
            ps.setInt( index++, mode.getDeactivationMode() );
            ps.setInt( index++, mode.getReactivationMode() );
            ps.setInt( index++, mode.getDeleteMode() );
            ps.setInt( index++, mode.getDeleteChargeMode() );
            ps.setInt( index++, mode.getChargeTypeId() );
            ps.setBigDecimal( index++, mode.getChargeSumma() );
            ps.setInt( index++, pos );
            if( !insert )
            {
                ps.setInt( index++, mode.getId() );
            }
            ps.executeUpdate();

            if( insert )
            {
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    if( rs.next() )
                    {
                        mode.setId( rs.getInt( 1 ) );
                    }
                }
            }
        }
    }

    private TariffOptionActivateMode getFromRS( ResultSet rs )
        throws SQLException
    {
        TariffOptionActivateMode mode = new TariffOptionActivateMode();
        mode.setId( rs.getInt( "id" ) );
        mode.setOptionId( rs.getInt( "option_id" ) );
        mode.setTitle( rs.getString( "title" ) );
        mode.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) );
        mode.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) );
        mode.setPeriodMode( rs.getInt( "period_mode" ) );
        mode.setPeriodCol( rs.getInt( "period_col" ) );
        mode.setActivatePeriod( rs.getString( "activate_period" ) );
        mode.setDeactivationMode( rs.getInt( "deactivation_mode" ) );
        mode.setReactivationMode( rs.getInt( "reactivation_mode" ) );
        mode.setDeleteMode( rs.getInt( "delete_mode" ) );
        mode.setDeleteChargeMode( rs.getInt( "delete_charge_mode" ) );
        mode.setChargeTypeId( rs.getInt( "charge_type_id" ) );
        mode.setChargeTypeTitle( rs.getString( "charge_type_title" ) );
        mode.setChargeSumma( rs.getBigDecimal( "charge_summa" ) );
        return mode;
    }
}
