package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Привязки сервисов к спецификациям продуктов.
 */
public class ProductSpecServiceLinkDao
	extends AbstractIdDao<ProductSpecServiceLink>
{
	public ProductSpecServiceLinkDao( Connection con, int moduleId )
	{
		super( con, moduleId, "inv_product_spec_service_link" );
	}

	@Override
	protected ProductSpecServiceLink getFromRS( ResultSet rs )
		throws SQLException
	{
		ProductSpecServiceLink result = new ProductSpecServiceLink();
		result.setId( rs.getInt( "id" ) );
		result.setProductSpecId( rs.getInt( "productSpecId" ) );
		result.setServiceSpecId( rs.getInt( "serviceSpecId" ) );
		result.setDateFrom( rs.getDate( "dateFrom" ) );
		result.setDateTo( rs.getDate( "dateTo" ) );
		result.setComment( rs.getString( "comment" ) );
		return result;
	}

	@Override
	protected void updateImpl( ProductSpecServiceLink link )
		throws BGException, SQLException
	{
		final boolean insert = link.getId() <= 0;
		final String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName
			+ " SET productSpecId=?, serviceSpecId=?, dateFrom=?, dateTo=?, comment=?"
			+ (insert ? "" : " WHERE id=?");
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setInt( index++, link.getProductSpecId() );
			ps.setInt( index++, link.getServiceSpecId() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( link.getDateFrom() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( link.getDateTo() ) );
			ps.setString( index++, Utils.maskNull( link.getComment() ) );
			if( !insert )
			{
				ps.setInt( index++, link.getId() );
			}
			ps.executeUpdate();
			if( insert )
			{
				link.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	/**
	 * Привязки спецификации продукта; если дата указана - только действующие на эту дату.
	 */
	public List<ProductSpecServiceLink> list( int productSpecId, Date date )
		throws BGException
	{
		java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( date );
		return list( "productSpecId=? AND (? OR ((dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ?<=dateTo)))", "dateFrom, id",
			productSpecId, sqlDate == null, sqlDate, sqlDate );
	}

	/**
	 * Заменяет привязки спецификации переданным списком: отсутствующие в списке удаляются,
	 * новые (id&lt;=0) добавляются, остальные обновляются.
	 */
	public void update( int productSpecId, List<ProductSpecServiceLink> linkList )
		throws BGException
	{
		try
		{
			Set<Integer> keepIds = new HashSet<>();
			if( linkList != null )
			{
				for( ProductSpecServiceLink link : linkList )
				{
					if( link.getId() > 0 )
					{
						keepIds.add( link.getId() );
					}
				}
			}

			String query = "DELETE FROM " + tableName + " WHERE productSpecId=?"
				+ (keepIds.isEmpty() ? "" : " AND id NOT IN (" + Utils.toString( keepIds ) + ")");
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, productSpecId );
				ps.executeUpdate();
			}

			if( linkList != null )
			{
				for( ProductSpecServiceLink link : linkList )
				{
					link.setProductSpecId( productSpecId );
					updateImpl( link );
				}
			}
		}
		catch( SQLException e )
		{
			processException( e );
		}
	}
}
