/*
 * Stores BGGenerator rows in the counter_generator table, keeping the type as the enum constant's
 * name. list(type) selects the generators of one type. getFromRS rebuilds a bean with chained
 * setters, and updateImpl binds the four data columns before inherited code adds the id and runs
 * the statement.
 */
package ru.seltevo.bgbilling.kernel.generator.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;

public class BGGeneratorDao extends AbstractIdDao<BGGenerator> {
    public BGGeneratorDao(Connection con) {
        super(con, 0, "counter_generator");
    }

    public List<BGGenerator> list(BGGeneratorType generatorType) throws SQLException {
        // The type is matched by its name text, the same form updateImpl writes, so saved rows are
        // found again.
        return list("generator_type=?", "title", generatorType.name());
    }

    @Override
    protected BGGenerator getFromRS(ResultSet rs) throws SQLException {
        return new BGGenerator(rs.getInt("id"),
                rs.getString("title"))
                .setPattern(rs.getString("pattern"))
                .setSequenceId(rs.getInt("sequence_id"))
                .setGeneratorType(BGGeneratorType.valueOf(rs.getString("generator_type")));
    }

    @Override
    protected void updateImpl(BGGenerator bgGenerator) throws SQLException {
        String querySet = "title=?, pattern=?, sequence_id=?, generator_type=?";
        try (PreparedStatement ps = prepareStatement(bgGenerator, querySet)) {
            int index = 1;
            ps.setString(index++, bgGenerator.getTitle());
            ps.setString(index++, bgGenerator.getPattern());
            ps.setInt(index++, bgGenerator.getSequenceId());
            // A null generator type throws NullPointerException here, before anything is executed.
            ps.setString(index++, bgGenerator.getGeneratorType().name());
            // Four placeholders are filled, so index 5 is the next free position.
            executeUpdate(bgGenerator, index, ps);
        }
    }
}
