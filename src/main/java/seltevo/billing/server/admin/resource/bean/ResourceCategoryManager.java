package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Категории ресурсов модуля: таблица getTableName() + "_" + код модуля с колонками id,
 * parent_id, title, comment.
 */
public abstract class ResourceCategoryManager<C extends ResourceCategory<C>>
	extends BGLogger
{
	protected final Connection con;
	protected final int mid;
	protected final String tableName;

	public ResourceCategoryManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
		this.tableName = getTableName() + "_" + mid;
	}

	protected abstract String getTableName();

	protected abstract C getCategoryFromRs( ResultSet rs );

	public abstract void deleteCategory( int id );

	/**
	 * Заполняет общие поля категории из строки.
	 */
	protected void loadStandartCategoryFields( ResultSet rs, C category )
		throws SQLException
	{
		category.setId( rs.getInt( "id" ) );
		category.setParentId( rs.getInt( "parent_id" ) );
		category.setTitle( rs.getString( "title" ) );
		category.setComment( rs.getString( "comment" ) );
	}

	/**
	 * Категория по коду или null.
	 */
	public C getCategory( int id )
	{
		String query = "SELECT * FROM " + tableName + " WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() )
				{
					return getCategoryFromRs( rs );
				}
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		return null;
	}

	/**
	 * Дерево категорий: категории верхнего уровня (parent_id 0 или несуществующий родитель) с
	 * подкатегориями, по названию.
	 */
	public List<C> getCategoryTree()
	{
		List<C> all = new ArrayList<>();
		String query = "SELECT * FROM " + tableName + " ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				all.add( getCategoryFromRs( rs ) );
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}

		Map<Integer, C> map = new HashMap<>();
		for( C category : all )
		{
			category.setSubCategories( new ArrayList<C>() );
			map.put( category.getId(), category );
		}

		List<C> result = new ArrayList<>();
		for( C category : all )
		{
			C parent = category.getParentId() != category.getId() ? map.get( category.getParentId() ) : null;
			if( parent != null )
			{
				parent.getSubCategories().add( category );
			}
			else
			{
				result.add( category );
			}
		}
		return result;
	}
}
