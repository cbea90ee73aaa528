/*
 * Stores and reads contract notes in the contract_comment table. getFromRS maps a row, including
 * the visibled flag and the dt timestamp, into a ContractNote. updateImpl binds the note's fields
 * into a statement built by the base class's prepareStatement and finishes with executeUpdate.
 * list returns one contract's notes newest first, optionally limited to the visible ones.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.common.TimeUtils;

public class ContractNoteDao
    extends AbstractIdDao<ContractNote>
{
    public ContractNoteDao(Connection con)
    {
        super(con, 0, "contract_comment");
    }

    @Override
    protected ContractNote getFromRS(ResultSet rs) throws SQLException
    {
        return ContractNote.builder()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("cid"))
                .setDateTime(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("dt")))
                .setUserId(rs.getInt("uid"))
                .setTitle(rs.getString("subject"))
                .setComment(rs.getString("comment"))
                .setVisible(rs.getBoolean("visibled"))
                .build();
    }

    @Override
    protected void updateImpl(ContractNote note) throws SQLException
    {
        // The bind order below must follow this column order. After the sixth value, index is 7
        // and is handed to executeUpdate as the next parameter position.
        String querySet = "subject=?, comment=?, uid=?, visibled=?, dt=?, cid=?";

        try (PreparedStatement ps = prepareStatement(note, querySet))
        {
            int index = 1;
            ps.setString(index++, note.getTitle());
            ps.setString(index++, note.getComment());
            ps.setInt(index++, note.getUserId());
            ps.setBoolean(index++, note.isVisible());
            // A note without a date-time is stamped with the current local time, so every saved
            // row gets a dt value.
            ps.setTimestamp(index++,
                    TimeUtils.convertLocalDateTimeToTimestamp(note.getDateTime() == null ? LocalDateTime.now() : note.getDateTime()));
            ps.setInt(index++, note.getContractId());
            executeUpdate(note, index, ps);
        }
    }

    /**
     * With onlyForCustomer set, visibled=true is appended, so hidden notes are left out.
     * contractId binds to the single placeholder.
     */
    public List<ContractNote> list(int contractId, boolean onlyForCustomer) throws SQLException
    {
        return list("cid=? "+(onlyForCustomer ? " AND visibled=true" : ""), "dt DESC", contractId);
    }
}
