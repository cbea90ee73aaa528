/*
 * Manages named counters in contract_pattern_named_numbers, where each row has a title, a current
 * value ln, a count_number and a comment. getFromTitle looks a counter up by title, and
 * getNextNamedNumberIndex advances one in the database and returns its new value. updateImpl
 * either inserts a new counter with its starting values or changes only the title and comment of
 * an existing one.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ContractPatternNamedNumberDao
    extends AbstractIdDao<ContractPatternNamedNumber>
{
    public ContractPatternNamedNumberDao(Connection con)
    {
        super(con, 0, "contract_pattern_named_numbers");
    }

    public List<ContractPatternNamedNumber> list() throws SQLException
    {
        // Passing null for both the condition and the order lists every row.
        return list(null, null);
    }

    public ContractPatternNamedNumber getFromTitle(String title) throws SQLException
    {
        Objects.requireNonNull(title);
        return get("title=?", title);
    }

    public int getNextNamedNumberIndex(String title) throws  SQLException
    {
        Objects.requireNonNull(title);

        int result = -1;
        // the previous value of ln is kept in the session variable @lastNumber while incrementing
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET ln=(@lastNumber:=ln)+1 WHERE title=?");
             PreparedStatement ps2 = con.prepareStatement("SELECT @lastNumber"))
        {
            ps.setString(1, title);
            if (ps.executeUpdate() > 0) {
                try (ResultSet rs = ps2.executeQuery()) {
                    if (rs.next()) result = rs.getInt(1)+1;
                }
            }
        }
        return result;
    }

    @Override
    protected void updateImpl(ContractPatternNamedNumber namedNumber) throws SQLException
    {
        // An id above zero means an existing row, so only title and comment are updated. Otherwise
        // the insert also sets ln and count_number from the bean's index and count values.
        boolean update = namedNumber.getId() > 0;
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, comment=?" + (update ? " WHERE id=" + namedNumber.getId() : ", ln=" + namedNumber.getIndex() + ", count_number=" + namedNumber.getCountNumber());
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            ps.setString(1, namedNumber.getTitle());
            ps.setString(2, namedNumber.getComment());

            try
            {
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                // Every SQLException from the write is replaced by this message, which asks for a
                // different title.
                throw new SQLException("Дубликат имени \"" + namedNumber.getTitle() + "\"! Укажите другое имя.");
            }

            // After an insert, the generated key is copied into the bean so the caller sees the
            // new id.
            if (namedNumber.getId() <= 0)
            {
                namedNumber.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    @Override
    protected ContractPatternNamedNumber getFromRS(ResultSet rs) throws SQLException
    {
        return ContractPatternNamedNumber.builder()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setIndex(rs.getInt("ln"))
                .setCountNumber(rs.getInt("count_number"))
                .setComment(rs.getString("comment"))
                .build();
    }
}
