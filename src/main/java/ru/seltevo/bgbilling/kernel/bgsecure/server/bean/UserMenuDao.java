/*
 * Stores menu items in the bgs_menu table through the shared id-based DAO base. It adds separate
 * read and write access to each item's data column and a per-item count of role rows. Saving a
 * default item clears the default flag on every other row. setRoleCount fills counts into a list
 * the caller has already loaded.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;

public class UserMenuDao
    extends AbstractIdDao<MenuItem>
{

    public UserMenuDao(Connection con)
    {
        super(con, 0, "bgs_menu");
    }

     /**
     * Возвращает список Web-страниц.
     *
     * @return список web-объектов
     */
    public List<MenuItem> list()
    throws SQLException
    {
        final List<MenuItem> list = new ArrayList<>();
        // All columns are loaded and mapped by getFromRS, sorted by title.
        final String query = "SELECT * FROM " + tableName +" ORDER BY title";

        try(final Statement st = con.createStatement();
            final ResultSet rs = st.executeQuery(query);
            ) {

            while(rs.next()) {
                list.add(getFromRS(rs));
            }
        }
        return list;
    }

    /**
     * Возвращает данные web-объекта.
     *
     * @param webMenuItemId идентификатор web-объекта
     * @return данные
     * @throws SQLException
     */
    public String getData(int webMenuItemId)
        throws SQLException
    {
        String data = null;
        final String query = "SELECT data FROM " + tableName + " WHERE id=?";
        try(final PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, webMenuItemId);
            try(final ResultSet rs = ps.executeQuery()) {
                // If several rows matched, the last one's value wins; with none, data stays null.
                while(rs.next()) {
                    data=rs.getString(1);
                }
            }
        }
        return data;
    }

    /**
     * Обновляет данные web-объекта.
     *
     * @param webMenuItemId идентификатор web-объекта
     * @param data данные
     * @throws SQLException
     */
    public void updateData(int webMenuItemId, String data)
        throws SQLException
    {
        // Ids below 1 are ignored without error, so an item with id 0 or less gets no data
        // written.
        if(webMenuItemId < 1) {
            return;
        }

        final String query=new StringBuilder("UPDATE ")
            .append(tableName)
            .append(" SET ").append("data=?")
            .append(" WHERE ").append("id=?")
            .toString();
        
        try(final PreparedStatement ps=con.prepareStatement(query)) {
            ps.setString(1, data);
            ps.setInt(2, webMenuItemId);

            ps.executeUpdate();
        }
    }

    @Override
    protected MenuItem getFromRS(ResultSet rs)
            throws SQLException
    {
        return ormFromResultSet(rs, MenuItem.class);
    }

    /**
     * Добавляет или обновляет данные Web-страницы.
     * @param menuItem данные Web-страницы
     */
    @Override
    protected void updateImpl(MenuItem menuItem)
        throws SQLException
    {
        // The item is written first. The flag is then cleared on the rest, excluding the item's
        // current id, so the saved row keeps its default flag.
        ormUpdateImpl(menuItem);

        // Если пункт меню является пунктом по умолчанию, то сбросить статус "по умолчанию" для всех остальных пунктов
        if(menuItem.isDefault()) {
            // default is backquoted because it is a reserved word in MySQL.
            final String query = "UPDATE " + this.tableName + " SET `default`=0 WHERE id<>? ";
            try(final PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, menuItem.getId());
                ps.executeUpdate();
            }
        }
    }

    public void setRoleCount(List<MenuItem> list)
        throws SQLException
    {
        // Null or empty input returns without running a query.
        if (list==null || list.isEmpty()) {
            return;
        }

        // Yields one row per menu_id with the number of role rows referencing it; for example,
        // three roles with menu_id 7 give the pair (7, 3).
        String query = "SELECT `menu_id`, count(*) FROM `role` GROUP BY `menu_id`";

        try(Statement statement = con.createStatement();
                ResultSet rs=statement.executeQuery(query)) {

            int menuId;
            while(rs.next()) {
                menuId=rs.getInt(1);

                // Linear search per grouped row: the first item with a matching id gets the count.
                // Items with no role rows keep whatever roleCount they already had.
                for (MenuItem menuItem : list) {
                    if (menuItem.getId()==menuId) {
                        menuItem.setRoleCount(rs.getInt(2));
                        break;
                    }
                }
            }
        }
    }

}
