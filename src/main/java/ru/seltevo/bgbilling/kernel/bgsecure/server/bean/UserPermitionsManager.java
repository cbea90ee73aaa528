package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

/**
 * Разрешённые действия пользователя (таблица bgs_user_action, колонки uid, mid, aid) и группы
 * действий (таблица bgs_group_action, колонки gid, mid, aid).
 */
public class UserPermitionsManager
{
	private final Connection con;

	public UserPermitionsManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Персональные действия пользователя.
	 */
	public List<BGSAction> getUserActions( int userId )
		throws SQLException
	{
		return getActions( userId, true );
	}

	/**
	 * Действия пользователя (user = true) или группы действий (user = false).
	 */
	public List<BGSAction> getActions( int id, boolean user )
		throws SQLException
	{
		List<BGSAction> result = new ArrayList<>();
		String query = user ? "SELECT mid, aid FROM bgs_user_action WHERE uid=? ORDER BY mid, aid"
			: "SELECT mid, aid FROM bgs_group_action WHERE gid=? ORDER BY mid, aid";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					BGSAction action = new BGSAction();
					action.mid = rs.getString( 1 );
					action.actionID = rs.getString( 2 );
					result.add( action );
				}
			}
		}
		return result;
	}

	/**
	 * Заменяет действия пользователя (user = true) или группы действий (user = false) списком
	 * actions (null - удалить все).
	 */
	public void updateUserActions( int id, List<BGSAction> actions, boolean user )
		throws SQLException
	{
		String table = user ? "bgs_user_action" : "bgs_group_action";
		String idColumn = user ? "uid" : "gid";

		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + idColumn + "=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}

		if( actions == null || actions.isEmpty() )
		{
			return;
		}

		try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO " + table + " (" + idColumn + ", mid, aid) VALUES (?, ?, ?)" ) )
		{
			for( BGSAction action : actions )
			{
				ps.setInt( 1, id );
				ps.setString( 2, action.mid );
				ps.setString( 3, action.actionID );
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}
}
