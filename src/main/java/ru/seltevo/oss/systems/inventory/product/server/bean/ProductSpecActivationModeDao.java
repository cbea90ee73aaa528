package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Справочник режимов активации продуктов. Привязка режимов к спецификации хранится в данных
 * спецификации; таблица привязок читается для спецификаций, сохранённых до этого.
 */
public class ProductSpecActivationModeDao
	extends AbstractIdDao<ProductSpecActivationMode>
{
	private static final String LINK_TABLE = "inv_product_spec_activation_mode_link";

	public ProductSpecActivationModeDao( Connection con, int moduleId )
	{
		super( con, moduleId, "inv_product_spec_activation_mode" );
	}

	@Override
	protected ProductSpecActivationMode getFromRS( ResultSet rs )
		throws SQLException
	{
		return ProductSpecActivationMode.builder()
			.setId( rs.getInt( "id" ) )
			.setModuleId( rs.getInt( "moduleId" ) )
			.setTitle( rs.getString( "title" ) )
			.setDateFrom( rs.getDate( "dateFrom" ) )
			.setDateTo( rs.getDate( "dateTo" ) )
			.setPeriodMode( rs.getInt( "periodMode" ) )
			.setPeriodAmount( rs.getInt( "periodAmount" ) )
			.setDeactivationMode( rs.getInt( "deactivationMode" ) )
			.setReactivationMode( rs.getInt( "reactivationMode" ) )
			.build();
	}

	@Override
	public void update( ProductSpecActivationMode mode )
		throws BGException
	{
		try
		{
			updateImpl( mode );
		}
		catch( SQLException e )
		{
			processException( e );
		}
	}

	@Override
	protected void updateImpl( ProductSpecActivationMode mode )
		throws BGException, SQLException
	{
		final boolean insert = mode.getId() <= 0;
		final String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName
			+ " SET moduleId=?, title=?, dateFrom=?, dateTo=?, periodMode=?, periodAmount=?, deactivationMode=?, reactivationMode=?"
			+ (insert ? "" : " WHERE id=?");
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setInt( index++, mode.getModuleId() );
			ps.setString( index++, Utils.maskNull( mode.getTitle() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
			ps.setInt( index++, mode.getPeriodMode() );
			ps.setInt( index++, mode.getPeriodAmount() );
			ps.setInt( index++, mode.getDeactivationMode() );
			ps.setInt( index++, mode.getReactivationMode() );
			if( !insert )
			{
				ps.setInt( index++, mode.getId() );
			}
			ps.executeUpdate();
			if( insert )
			{
				mode.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	/**
	 * Все режимы активации.
	 */
	public List<ProductSpecActivationMode> list()
		throws BGException
	{
		return list( null, "title, id" );
	}

	/**
	 * Режимы с указанными кодами (в порядке названий).
	 */
	public List<ProductSpecActivationMode> list( List<Integer> ids )
		throws BGException
	{
		if( ids == null || ids.isEmpty() )
		{
			return Collections.emptyList();
		}
		return list( "id IN (" + Utils.toString( ids ) + ")", "title, id" );
	}

	/**
	 * Режимы, привязанные к спецификации продукта через таблицу привязок; период действия режима
	 * берётся из привязки.
	 */
	public List<ProductSpecActivationMode> list( int productSpecId )
		throws BGException
	{
		final List<ProductSpecActivationMode> result = new ArrayList<>();
		final String query = "SELECT m.*, l.dateFrom AS linkDateFrom, l.dateTo AS linkDateTo FROM " + LINK_TABLE + " AS l"
			+ " INNER JOIN " + tableName + " AS m ON m.id=l.activationModeId"
			+ " WHERE l.productSpecId=? ORDER BY l.pos, m.title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, productSpecId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ProductSpecActivationMode mode = getFromRS( rs );
					mode.setDateFrom( rs.getDate( "linkDateFrom" ) );
					mode.setDateTo( rs.getDate( "linkDateTo" ) );
					result.add( mode );
				}
			}
		}
		catch( SQLException e )
		{
			processException( e );
		}
		return result;
	}
}
