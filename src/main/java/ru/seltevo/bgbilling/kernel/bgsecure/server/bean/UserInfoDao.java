/*
 * Resolves user ids to UserInfo id and name pairs for the directory interface, reading the user
 * table through the connection given at construction. Ids 0 and -1 never reach the database. Both
 * get and list build those two entries in memory with fixed names, and list places them ahead of
 * the table rows.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

public class UserInfoDao
    extends BGLogger
    implements Directory<UserInfo>
{
    /**
     * The caller supplies this connection; statements opened here are closed, but this class never
     * closes the connection itself.
     */
    private final Connection con;

    public UserInfoDao(Connection con) {
        this.con = con;
    }

    @Override
    public UserInfo get(int id)
        throws BGException
    {
        // The two reserved ids are answered without a query, so they resolve whether or not the
        // table holds such rows.
        if(id==0) {
            return new UserInfo(0, "Сервер");
        }
        if(id==-1) {
            return new UserInfo(-1, "Пользователь");
        }

        String query="SELECT id, name FROM user WHERE id=?";
        try (PreparedStatement ps=con.prepareStatement(query)) {
            ps.setInt(1, id);

            try (ResultSet rs=ps.executeQuery()) {
                // Returns on the first row read; with no row the loop is skipped and null is
                // returned below.
                while(rs.next()) {
                    return getFromRSImpl(rs);
                }
            }
            return null;
        } catch(SQLException ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public UserInfo get(String title)
        throws BGException
    {
        return null;
    }

    @Override
    public List<UserInfo> list()
        throws BGException
    {
        // The result always starts with the two reserved entries, id 0 then id -1.
        List<UserInfo> list=new ArrayList<>();
        list.add(new UserInfo(0, "Сервер"));
        list.add(new UserInfo(-1, "Пользователь"));

        String query="SELECT id,name FROM user";
        try(PreparedStatement ps=con.prepareStatement(query);
                ResultSet rs=ps.executeQuery())
        {
            while(rs.next()) {
                list.add(getFromRSImpl(rs));
            }
        } catch(SQLException ex) {
            // A failed query is logged, not thrown, so the caller still gets the reserved entries
            // plus any rows read before the error.
            logError(ex);
        }
        return list;
    }

    @Override
    public void update(UserInfo k)
        throws BGException
    {
        //no op
    }

    @Override
    public int delete(int id)
        throws BGException
    {
        return 0;
    }

    /**
     * Reads the id and name columns by label, so any query feeding it must select both.
     */
    UserInfo getFromRSImpl(ResultSet rs)
        throws SQLException
    {
        UserInfo result=new UserInfo();
        result.setId(rs.getInt("id"));
        result.setName(rs.getString("name"));
        return result;
    }
}
