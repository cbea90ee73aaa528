package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Категории IP-ресурсов модуля (таблица ip_resource_category_MID).
 */
public class IPResourceCategoryManager
	extends ResourceCategoryManager<IPResourceCategory>
{
	public IPResourceCategoryManager( Connection con, int mid )
	{
		super( con, mid );
	}

	@Override
	protected String getTableName()
	{
		return "ip_resource_category";
	}

	@Override
	protected IPResourceCategory getCategoryFromRs( ResultSet rs )
	{
		IPResourceCategory result = new IPResourceCategory();
		try
		{
			loadStandartCategoryFields( rs, result );
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		return result;
	}

	/**
	 * Добавляет (код меньше 1) или изменяет категорию; у новой категории устанавливается код.
	 */
	public void updateCategory( IPResourceCategory category )
	{
		try
		{
			if( category.getId() <= 0 )
			{
				String query = "INSERT INTO " + tableName + " ( title, comment, parent_id ) VALUES ( ?, ?, ? )";
				try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					ps.setString( 1, category.getTitle() );
					ps.setString( 2, category.getComment() );
					ps.setInt( 3, category.getParentId() );
					ps.executeUpdate();
					category.setId( ServerUtils.lastInsertId( ps ) );
				}
			}
			else
			{
				String query = "UPDATE " + tableName + " SET title=?, comment=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					ps.setString( 1, category.getTitle() );
					ps.setString( 2, category.getComment() );
					ps.setInt( 3, category.getId() );
					ps.executeUpdate();
				}
			}
		}
		catch( Exception ex )
		{
			logError( ex );
			throw new RuntimeException( ex );
		}
	}

	@Override
	public void deleteCategory( int id )
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( Exception ex )
		{
			logError( ex );
			throw new RuntimeException( ex );
		}
	}
}
