package ru.seltevo.oss.systems.inventory.service.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

/**
 * Справочник спецификаций сервисов (дерево по parentId).
 */
public class ServiceSpecDao
	extends AbstractEntityDao<ServiceSpec>
	implements Directory<ServiceSpec>
{
	public ServiceSpecDao( Connection con, int moduleId )
	{
		this( con, moduleId, 0 );
	}

	public ServiceSpecDao( Connection con )
	{
		this( con, 0, 0 );
	}

	public ServiceSpecDao( Connection con, int moduleId, int userId )
	{
		super( con, moduleId, userId, "inv_service_spec", null );
	}

	@Override
	protected ServiceSpec getFromRSImpl( ResultSet rs )
		throws SQLException, BGException
	{
		ServiceSpec result = new ServiceSpec();
		result.setId( rs.getInt( "id" ) );
		result.setEntityId( rs.getInt( "entityId" ) );
		result.setEntitySpecId( rs.getInt( "entitySpecId" ) );
		result.setModuleId( rs.getInt( "moduleId" ) );
		result.setParentId( rs.getInt( "parentId" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setIdentifier( rs.getString( "identifier" ) );
		result.setComment( rs.getString( "comment" ) );
		result.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "dateFrom" ) ) );
		result.setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "dateTo" ) ) );
		return result;
	}

	@Override
	protected void updateImpl( ServiceSpec serviceSpec )
		throws BGException, SQLException
	{
		if( Utils.isBlankString( serviceSpec.getTitle() ) )
		{
			throw new BGMessageException( "Не указано название сервиса." );
		}

		final boolean insert = serviceSpec.getId() <= 0;
		final String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName
			+ " SET entityId=?, moduleId=?, parentId=?, title=?, identifier=?, comment=?, dateFrom=?, dateTo=?"
			+ (insert ? "" : " WHERE id=?");
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			ps.setInt( index++, serviceSpec.getEntityId() );
			ps.setInt( index++, serviceSpec.getModuleId() );
			ps.setInt( index++, serviceSpec.getParentId() );
			ps.setString( index++, serviceSpec.getTitle() );
			ps.setString( index++, Utils.maskNull( serviceSpec.getIdentifier() ) );
			ps.setString( index++, Utils.maskNull( serviceSpec.getComment() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( serviceSpec.getDateFrom() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( serviceSpec.getDateTo() ) );
			if( !insert )
			{
				ps.setInt( index++, serviceSpec.getId() );
			}
			ps.executeUpdate();
			if( insert )
			{
				serviceSpec.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	@Override
	protected String getQueryById()
	{
		return "SELECT " + tableName + ".*, entity.entitySpecId FROM " + tableName
			+ " LEFT JOIN entity ON entity.id=" + tableName + ".entityId WHERE " + tableName + ".id=?";
	}

	@Override
	public ServiceSpec get( String title )
		throws BGException
	{
		List<ServiceSpec> list = super.list( true, null, null, null, null, tableName + ".title=?", null, tableName + ".id", title );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * Спецификации модуля (moduleId &lt; 0 - всех модулей), действующие в периоде и содержащие title
	 * в названии; пустые условия не ограничивают выборку.
	 */
	public List<ServiceSpec> list( int moduleId, Date dateFrom, Date dateTo, String title, List<FilterEntityAttr> entityFilter )
		throws BGException
	{
		java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate( dateFrom );
		java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate( dateTo );

		return super.list( true, null, null, null, entityFilter,
			"(? OR moduleId=?)"
				+ " AND (? OR dateFrom IS NULL OR dateFrom<=?)"
				+ " AND (? OR dateTo IS NULL OR ?<=dateTo)"
				+ " AND (? OR " + tableName + ".title LIKE ?)",
			tableName + ".title, " + tableName + ".id", null,
			moduleId < 0, moduleId,
			sqlDateTo == null, sqlDateTo,
			sqlDateFrom == null, sqlDateFrom,
			Utils.isBlankString( title ), "%" + title + "%" );
	}

	@Override
	public List<ServiceSpec> list()
		throws BGException
	{
		return list( -1, null, null, null, null );
	}

	/**
	 * Переносит спецификации children в newParentId (0 - в корень); перенос в собственного
	 * потомка запрещён.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void move( int newParentId, Set<Integer> children )
		throws BGException
	{
		if( newParentId < 0 || children == null || children.size() == 0 )
		{
			throw new BGIllegalArgumentException();
		}

		List<ServiceSpec> list = list();
		for( Integer id : children )
		{
			ServiceSpec child = TreeUtils.tree( list, id );
			if( child != null && TreeUtils.find( (Node)child, newParentId ) != null )
			{
				throw new BGMessageException( "Невозможно переместить родительский объект в дочерний." );
			}
		}

		String query = "UPDATE " + tableName + " SET parentId=? WHERE id IN (" + Utils.toString( children ) + ")";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, newParentId );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
