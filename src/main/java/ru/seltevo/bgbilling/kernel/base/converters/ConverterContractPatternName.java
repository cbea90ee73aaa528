/*
 * Links each contract pattern that has a non-blank name template but no generator id to a
 * CONTRACT-type generator whose pattern equals that template, and creates the generator when none
 * exists. All contract generators are loaded once at the start, and new ones are added to that
 * list, so several patterns that share one template end up on the same generator. The run-once
 * setup flag is written only when the whole loop finishes without an exception.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Конвертер, который переносит шаблоны имени договора из name_pattern в генераторы (name_pattern_id)
 */
public class ConverterContractPatternName  extends AbstractBGConverter {
    private static final String CONVERTER_DB_KEY = "contract.pattern.name.converter.run";

    @Override
    public void runConverter(Connection c) {
        boolean needConvert = Utils.maskBlank(ServerUtils.getSetupValue(c, CONVERTER_DB_KEY), "0").equals("0");
        if (needConvert) {
            String querySelect = "SELECT id, name_pattern, name_pattern_id FROM `contract_pattern`";
            String queryUpdate = "UPDATE `contract_pattern` SET name_pattern_id=? WHERE id=?";
            try (Statement st = c.createStatement();
                 PreparedStatement ps = c.prepareStatement(queryUpdate);) {
                BGGeneratorDao generatorDao = new BGGeneratorDao(c);
                List<BGGenerator> generators = generatorDao.list(BGGeneratorType.CONTRACT);
                try (ResultSet rs = st.executeQuery(querySelect);) {
                    while (rs.next()) {
                        String patternName = rs.getString("name_pattern");
                        int patternNameId = rs.getInt("name_pattern_id");
                        // Rows that already have a generator id, or whose template is blank, are
                        // left unchanged, so a rerun after a partial failure skips the patterns
                        // converted earlier.
                        if (Utils.notBlankString(patternName) && patternNameId == 0) {
                    	BGGenerator generator = generators.stream().filter(a -> a.getPattern().equals(patternName)).findFirst().orElse(new BGGenerator());
                    	// The code uses id 0 to tell the fallback object apart from a generator
                    	// found in the list. Only in that case are the title and pattern filled in
                    	// from the template and the generator saved.
                    	if (generator.getId() == 0) {
                    	    generator.setTitle(patternName);
                    	    generator.setPattern(patternName);
                    	    generatorDao.update(generator);
                    	    generators.add(generator);
                    	}
                    	ps.setInt(1, generator.getId());
                    	ps.setInt(2,  rs.getInt("id"));
                    	ps.executeUpdate();
                        }
                    }
                }
                ServerUtils.setSetupValue(c, CONVERTER_DB_KEY, "1");
            } catch (Exception ex) {
                logError(ex);
            }
        }
    }
}
