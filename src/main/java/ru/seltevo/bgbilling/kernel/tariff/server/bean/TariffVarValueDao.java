/*
 * Stores dated values of tariff variables in tariff_vars_value: one row per tariff_var_id with an
 * optional date_from and date_to, where null means an open end. Saving a value is not a plain
 * insert. updateImpl first removes or trims the variable's existing rows so they no longer overlap
 * the new period, splitting a row that encloses it into two pieces, and then inserts the new row.
 * Deletes drop either every row of a variable or one row matched by its variable id and exact
 * bounds.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;

/**
 * Database Access object for TariffVarValue
 *
 */
public class TariffVarValueDao
    extends AbstractDao<TariffVarValue>
{
    /**
     * @param con
     *            database connection
     */
    public TariffVarValueDao( Connection con )
    {
		super(con, 0, "tariff_vars_value");
    }

	public List<TariffVarValue> list() throws SQLException
	{
	    // The tariff_var_id order is what lets TariffVarRuntimeMap.load group values with a single
	    // running key.
	    return listImpl(null, null, "tariff_var_id");
	}

	public void searchTariffVarValue( SearchResult<TariffVarValue> searchResult, int tariffVarId ) throws SQLException
	{
		List<TariffVarValue> list = searchResult.getList();
		// Rows for one variable, latest start first, for the requested page, appended to whatever
		// the result list already holds. SQL_CALC_FOUND_ROWS is a MySQL hint that lets the total
		// row count be read afterwards.
		list.addAll( listImpl(searchResult.getPage(), "SQL_CALC_FOUND_ROWS *", null, "tariff_var_id=?", "date_from desc", new Object[] {tariffVarId}));
	}

	public int deleteTariffVarValues( int tariffVarId ) throws SQLException
	{
	    final String query = "DELETE FROM " + tableName + " WHERE tariff_var_id=?";

        try (PreparedStatement ps = con.prepareStatement( query))
        {
            int index = 1;
            ps.setInt( index++, tariffVarId);

            return ps.executeUpdate();
        }
	}

	/**
	 * Удаление значения переменной тарифа.
	 * tariff_var_id, date_from, date_to - являются ключом,
	 * используем их для однозначного поиска значения и удаляем только одну запись.
	 * @param tariffVarValue Значение переменной
	 * @return
	 * @throws SQLException
	 */
	public int deleteTariffVarValue( TariffVarValue tariffVarValue ) throws SQLException
	{
        Objects.requireNonNull( tariffVarValue);

        // Null bounds are matched with IS NULL, because "= NULL" never matches in SQL. The number
        // of placeholders therefore varies, and the binds below must follow the same conditions in
        // the same order.
        final String query = "DELETE FROM " + tableName + " WHERE tariff_var_id=?" + ( tariffVarValue.getDateFrom() == null ? " AND date_from IS NULL" : " AND date_from=?")
                + ( tariffVarValue.getDateTo() == null ? " AND date_to IS NULL" : " AND date_to=?");
        try (@SuppressWarnings( "null") PreparedStatement ps = con.prepareStatement( query))
        {
            int index = 1;
            ps.setInt( index++, tariffVarValue.getTariffVarId());
            if( tariffVarValue.getDateFrom() != null)
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( tariffVarValue.getDateFrom()));

            if( tariffVarValue.getDateTo() != null)
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( tariffVarValue.getDateTo()));

            return ps.executeUpdate();
        }
	}

    @Override
    protected TariffVarValue getFromRS( ResultSet rs ) throws SQLException
    {
        return ormFromResultSet(rs, TariffVarValue.class);
    }

    /**
     *  Обновляет даты действия значения в зависимоти от задданого периода
     */
    @Override
    protected void updateImpl( TariffVarValue tariffVarValue ) throws SQLException
    {
		Objects.requireNonNull( tariffVarValue);

		// Converted to LocalDate so whole days can be added and subtracted below.
		LocalDate dateFrom = TimeUtils.convertDateToLocalDate( tariffVarValue.getDateFrom() );
		LocalDate dateTo = TimeUtils.convertDateToLocalDate( tariffVarValue.getDateTo() );

		// With both ends open, the new value covers all time, so every old row of the variable
		// goes before the insert at the end.
		if( dateFrom == null && dateTo == null)
		{
			// удаление всех вариантов для переменной
			deleteTariffVarValues( tariffVarValue.getTariffVarId() );
		}
		else if( dateFrom == null && dateTo != null)
		{
			// удаление всех вариантов до указанной даты

			// cначала удаляем период старые значения переменной до указанной даты
			String queryDelete = "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND date_to<=?";
			// Rows ending on or before dateTo lie wholly inside the new open-start period.
			try (PreparedStatement psDelete = con.prepareStatement( queryDelete))
			{
				int index = 1;
				psDelete.setInt( index++, tariffVarValue.getTariffVarId() );
				psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo ) );

				psDelete.executeUpdate();
			}

			// обновим старые значения на период, который расширился
			String queryUpdate = "UPDATE " + tableName + " SET date_from=? WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<=?) AND (date_to IS NULL OR date_to>?)";

			// Rows that start on or before dateTo and run past it are cut to start the day after.
			// For example, new value up to day 10 and old row from day 5 to day 20 gives the old
			// row days 11 to 20.
			try (PreparedStatement psUpdate = con.prepareStatement( queryUpdate))
			{
				int index = 1;
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo.plusDays( 1) ) );

				psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo ) );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo ) );

				psUpdate.executeUpdate();
			}
		}
		else if( dateFrom != null && dateTo == null)
		{
			// удаление всех вариантов начиная с указанной даты

			// cначала удаляем период старые значения переменной от указанной даты
			String queryDelete = "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND date_from>=?";
			// Rows starting on or after dateFrom lie wholly inside the new open-end period.
			try (PreparedStatement psDelete = con.prepareStatement( queryDelete))
			{
				int index = 1;
				psDelete.setInt( index++, tariffVarValue.getTariffVarId() );
				psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom ) );

				psDelete.executeUpdate();
			}

			// обновим старые значения на период, который расширился
			String queryUpdate = "UPDATE " + tableName + " SET date_to=? WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<=?) AND (date_to IS NULL OR date_to>=?)";

			// Rows running through dateFrom are cut to end the day before. For example, new value
			// from day 10 and old row from day 5 to day 20, or from day 5 with an open end, gives
			// the old row days 5 to 9.
			try (PreparedStatement psUpdate = con.prepareStatement( queryUpdate))
			{
				int index = 1;
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom.minusDays( 1L) ));

				psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom ) );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom ) );

				psUpdate.executeUpdate();
			}
		}
		else if ( dateFrom != null && dateTo != null )
		{
			// удаление всех вариантов в заданный период

			// адаляем период старые значения переменной в заданном диапазоне
			String query = "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND date_to<=? AND date_from>=?";
			// Rows lying wholly within dateFrom..dateTo are removed. For example, new range days
			// 10 to 20 removes an old row for days 12 to 18.
			try (PreparedStatement psDelete = con.prepareStatement( query))
			{
				int index = 1;
				psDelete.setInt( index++, tariffVarValue.getTariffVarId() );
				psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo ) );
				psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom ) );

				psDelete.executeUpdate();
			}

			// обновим старые значения повторяющиеся с началом диапазона
			query = "UPDATE " + tableName + " SET date_from=? WHERE tariff_var_id=? AND date_from IS NOT NULL AND date_from<=? AND date_from>=? AND (date_to IS NULL OR date_to>?)";

			// Rows starting inside the range and ending after dateTo keep only their tail. With
			// new range days 10 to 20, old days 15 to 25 (or 10 to 25) becomes days 21 to 25.
			try (PreparedStatement psUpdate = con.prepareStatement( query))
			{
				int index = 1;
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo.plusDays( 1) ) );

				psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo) );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom) );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo) );

				psUpdate.executeUpdate();
			}

			// обновим старые значения повторяющиеся с концом диапазона
			query = "UPDATE " + tableName + " SET date_to=? WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<=?) AND date_to IS NOT NULL AND date_to<=? AND date_to>=?";

			// Rows ending inside the range and starting on or before dateFrom keep only their
			// head. With new range days 10 to 20, old days 5 to 12 (or 5 to 20) becomes days 5 to
			// 9.
			try (PreparedStatement psUpdate = con.prepareStatement( query))
			{
				int index = 1;
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom.minusDays( 1L) ));

				psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom) );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo) );
				psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom) );

				psUpdate.executeUpdate();
			}

			// наложение нового диапазона на указанный период
			// получим старое значение на период с кот накладываем новое
			String value = null;
			Date from = null;
			Date to = null;


			// After the trims, the rows still overlapping start strictly before dateFrom and end
			// strictly after dateTo, so they enclose the new range. The loop keeps the last such
			// row found.
			query = "SELECT * FROM " + tableName + " WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<? ) AND ( date_to IS NULL OR date_to>? )";
			try (PreparedStatement psSelect = con.prepareStatement( query))
			{
				int index = 1;
				psSelect.setInt( index++, tariffVarValue.getTariffVarId() );
				psSelect.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom) );
				psSelect.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo) );

				try (ResultSet rs = psSelect.executeQuery())
				{
					while( rs.next() )
					{
						value = rs.getString( "value" );
						from = rs.getDate( "date_from" );
						to = rs.getDate( "date_to" );
					}
				}
			}

			// удаляем все значения пересекающиеся с накладываемым периодом
			// cначала удаляем период старые значения переменной в заданном диапазоне
			if( value != null )
			{
				// The enclosing row is replaced by two pieces around the new range. For example,
				// old days 1 to 30 with new days 10 to 20 becomes days 1 to 9 and days 21 to 30,
				// both with the old value.
				query = "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<? ) AND ( date_to IS NULL OR date_to>? )";

				try (PreparedStatement psUpdate = con.prepareStatement( query))
				{
					int index = 1;
					psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
					psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateFrom) );
					psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( dateTo) );

					psUpdate.executeUpdate();
				}
				// добавляем значение на промежутке между новым диапазоном и стрым значением
				insertValue( tariffVarValue.getTariffVarId(), TimeUtils.convertDateToSqlDate( from ), TimeUtils.convertLocalDateToSqlDate( dateFrom.minusDays( 1) ), value );
				insertValue( tariffVarValue.getTariffVarId(), TimeUtils.convertLocalDateToSqlDate( dateTo.plusDays( 1) ), TimeUtils.convertDateToSqlDate( to ), value );
			}

		}
		// Reached in every branch: the new value is stored with the bounds exactly as the caller
		// gave them.
		insertValue( tariffVarValue.getTariffVarId(), TimeUtils.convertDateToSqlDate( tariffVarValue.getDateFrom() ), TimeUtils.convertDateToSqlDate( tariffVarValue.getDateTo() ), tariffVarValue.getValue() );
    }


    /**
     * Null dates are bound explicitly as SQL NULL, so an open bound is stored as NULL.
     */
    private void insertValue( int id, Date from, Date to, String value ) throws SQLException
    {
        final String query = "INSERT INTO " + tableName + " SET tariff_var_id=?, date_from=?, date_to=?, value=?";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            int index = 1;
            ps.setInt( index++, id);
            if( from == null)
                ps.setNull( index++, Types.DATE);
            else
                ps.setDate( index++, from);

            if( to == null)
                ps.setNull( index++, Types.DATE);
            else
                ps.setDate( index++, to);

            ps.setString( index++, value);

            ps.executeUpdate();
        }
    }
}
