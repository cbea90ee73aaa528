package seltevo.billing.server.admin.bgsecure.bean;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Скрытие пунктов меню клиента для пользователей (таблица bgs_user_menu_restrict: uid, menu_id,
 * hidden) и групп (таблица bgs_group_menu_restrict: gid, menu_id, hidden). Пункт задаётся путём
 * кодов меню через точку, как его проверяет построение меню.
 */
public class MenuRestrictManager
{
	private final Connection con;

	public MenuRestrictManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Скрытие пунктов для пользователя: ограничения его групп (bgs_user_group), поверх них -
	 * его собственные.
	 */
	public RestrictionMap getMenuAccessListForUser( int userId )
		throws SQLException
	{
		RestrictionMap result = new RestrictionMap();

		String query = "SELECT r.menu_id, r.hidden FROM bgs_group_menu_restrict AS r"
			+ " INNER JOIN bgs_user_group AS ug ON ug.gid=r.gid WHERE ug.uid=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, userId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// скрытие любой из групп скрывает пункт
					result.merge( rs.getString( 1 ), rs.getBoolean( 2 ), Boolean::logicalOr );
				}
			}
		}

		result.putAll( getUserMenuRestrictions( userId ) );
		return result;
	}

	public Map<String, Boolean> getUserMenuRestrictions( int userId )
		throws SQLException
	{
		return getRestrictions( "bgs_user_menu_restrict", "uid", userId );
	}

	public Map<String, Boolean> getGroupMenuRestrictions( int groupId )
		throws SQLException
	{
		return getRestrictions( "bgs_group_menu_restrict", "gid", groupId );
	}

	public void addUserMenuRestriction( int userId, String menuId, boolean hidden )
		throws SQLException
	{
		addRestriction( "bgs_user_menu_restrict", "uid", userId, menuId, hidden );
	}

	public void addGroupMenuRestriction( int groupId, String menuId, boolean hidden )
		throws SQLException
	{
		addRestriction( "bgs_group_menu_restrict", "gid", groupId, menuId, hidden );
	}

	public void deleteUserMenuRestriction( int userId, String menuId )
		throws SQLException
	{
		deleteRestriction( "bgs_user_menu_restrict", "uid", userId, menuId );
	}

	public void deleteGroupMenuRestriction( int groupId, String menuId )
		throws SQLException
	{
		deleteRestriction( "bgs_group_menu_restrict", "gid", groupId, menuId );
	}

	/**
	 * Пункты меню клиента (файл data/menu.xml или параметр file.menu): путь кодов через точку и
	 * название с названиями родительских меню через " / ".
	 */
	public List<String[]> menuBarList()
		throws Exception
	{
		List<String[]> result = new ArrayList<>();
		Setup setup = Setup.getSetup();
		File file = new File( "data", setup != null ? setup.get( "file.menu", "menu.xml" ) : "menu.xml" );
		if( !file.isFile() )
		{
			return result;
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file );
		Element root = doc.getDocumentElement();
		Element menuBar = "menuBar".equals( root.getNodeName() ) ? root : (Element)doc.getElementsByTagName( "menuBar" ).item( 0 );
		if( menuBar != null )
		{
			addItems( menuBar, "", "", result );
		}
		return result;
	}

	private void addItems( Element parent, String idPrefix, String titlePrefix, List<String[]> result )
	{
		for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( !(node instanceof Element) )
			{
				continue;
			}
			Element element = (Element)node;
			String id = element.getAttribute( "id" );
			String title = element.getAttribute( "title" );
			if( id.isEmpty() )
			{
				addItems( element, idPrefix, titlePrefix, result );
				continue;
			}

			String path = idPrefix.isEmpty() ? id : idPrefix + "." + id;
			String fullTitle = titlePrefix.isEmpty() ? title : titlePrefix + " / " + title;
			if( "menuItem".equals( element.getNodeName() ) )
			{
				// пункт верхнего уровня без меню не проверяется при построении меню
				if( !idPrefix.isEmpty() )
				{
					result.add( new String[] { path, fullTitle } );
				}
			}
			else
			{
				addItems( element, path, fullTitle, result );
			}
		}
	}

	private Map<String, Boolean> getRestrictions( String table, String idColumn, int id )
		throws SQLException
	{
		Map<String, Boolean> result = new HashMap<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT menu_id, hidden FROM " + table + " WHERE " + idColumn + "=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.put( rs.getString( 1 ), rs.getBoolean( 2 ) );
				}
			}
		}
		return result;
	}

	private void addRestriction( String table, String idColumn, int id, String menuId, boolean hidden )
		throws SQLException
	{
		String query = "INSERT INTO " + table + " (" + idColumn + ", menu_id, hidden) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE hidden=VALUES(hidden)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.setString( 2, menuId );
			ps.setBoolean( 3, hidden );
			ps.executeUpdate();
		}
	}

	private void deleteRestriction( String table, String idColumn, int id, String menuId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + idColumn + "=? AND menu_id=?" ) )
		{
			ps.setInt( 1, id );
			ps.setString( 2, menuId );
			ps.executeUpdate();
		}
	}
}
