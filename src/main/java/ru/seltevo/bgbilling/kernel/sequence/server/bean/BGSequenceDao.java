/*
 * Reads and updates rows of the counter_sequence table as BGSequence beans, building on
 * AbstractIdDao, which supplies the generic list, statement preparation and execution. getFromRS
 * maps one row to a bean and turns the mode and type text columns back into enum constants, while
 * updateImpl writes the editable columns. Enum values are stored by name() and read back with
 * valueOf, so a row holding a name that no constant has makes getFromRS throw
 * IllegalArgumentException.
 */
package ru.seltevo.bgbilling.kernel.sequence.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.common.TimeUtils;

public class BGSequenceDao extends AbstractIdDao<BGSequence> {

    public BGSequenceDao(Connection connection) {
        super(connection, 0, "counter_sequence");
    }

    /**
     * Matches on the stored enum name and orders the result by title.
     */
    public List<BGSequence> list(BGSequenceType sequenceType) throws SQLException {
        return list("sequence_type=?", "title", sequenceType.name());
    }

    @Override
    protected BGSequence getFromRS(ResultSet rs) throws SQLException {
        return new BGSequence(rs.getInt("id"), rs.getString("title"))
                .setCounter(rs.getLong("counter"))
                .setResetDate(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("reset_date")))
                .setSequenceMode(BGSequenceMode.valueOf(rs.getString("sequence_mode")))
                .setSequenceType(BGSequenceType.valueOf(rs.getString("sequence_type")));
    }

    @Override
    protected void updateImpl(BGSequence bgSequence) throws SQLException {
        // counter is left out of the SET list, so saving a bean never overwrites the stored
        // counter value.
        String querySet = "title=?, reset_date=?, sequence_mode=?, sequence_type=?";
        try (PreparedStatement ps = prepareStatement(bgSequence, querySet)) {
            int index = 1;
            ps.setString(index++, bgSequence.getTitle());
            ps.setTimestamp(index++, TimeUtils.convertLocalDateTimeToTimestamp(bgSequence.getResetDate()));
            ps.setString(index++, bgSequence.getSequenceMode().name());
            ps.setString(index++, bgSequence.getSequenceType().name());
            // After the four binds, index is 5, the next free parameter position, and
            // executeUpdate receives it together with the bean.
            executeUpdate(bgSequence, index, ps);
        }
    }
}
