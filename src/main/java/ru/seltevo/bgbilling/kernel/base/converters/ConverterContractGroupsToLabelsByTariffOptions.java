/*
 * Moves group bitmasks stored on tariff options into label id lists, once for the contract group
 * column and once for the hide-for-web column. Each pass reads the rows with a positive mask into
 * a map, then sends one batched UPDATE that writes the label list and sets the mask to zero.
 * Setting it to zero lets the converter run again without a stored flag: a later run selects no
 * rows and returns early.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.seltevo.common.Utils;

public class ConverterContractGroupsToLabelsByTariffOptions extends AbstractBGConverter {

    @Override
    public void runConverter(Connection connection) {
        // The contract group pass runs first. An exception there is caught below, so the
        // hide-for-web pass is skipped for that run; its rows keep their non-zero masks and are
        // picked up on a later run.
        try {
            convertContractGroupsToContractLabels(connection);
            convertHideForWebContractGroupsToContractLabels(connection);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    private void convertContractGroupsToContractLabels(Connection connection) throws SQLException {
        Map<Integer, Long> tariffOptions = new HashMap<>();
        String query = "SELECT id, contract_groups FROM tariff_option WHERE contract_groups>0";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                tariffOptions.put(rs.getInt("id"), rs.getLong("contract_groups"));
            }
        }

        // With no matching rows the UPDATE statement is never prepared.
        if (tariffOptions.size() == 0) {
            return;
        }

        query = "UPDATE tariff_option SET contract_groups=0, contract_labels=? WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            tariffOptions.forEach((id, contractGroups) -> {
                try {
                    // Each value from the mask conversion is shifted by 2 to get the label id, so
                    // 0 becomes 2 and 5 becomes 7. This is the same offset used when dispatch
                    // conditions are converted.
                    List<Integer> ids = Utils.toIntegerList(Utils.maskToEnum(contractGroups)).stream()
                            .mapToInt(x -> x + 2).boxed().collect(Collectors.toList());
                    ps.setString(1, Utils.toString(ids));
                    ps.setInt(2, id);
                    ps.addBatch();
                } catch (SQLException ex) {
                    logError(ex);
                }
            });
            ps.executeBatch();
        }
    }

    private void convertHideForWebContractGroupsToContractLabels(Connection connection) throws SQLException {
        Map<Integer, Long> tariffOptions = new HashMap<>();
        String query = "SELECT id, hideForWebContractGroups FROM tariff_option WHERE hideForWebContractGroups>0";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                tariffOptions.put(rs.getInt("id"), rs.getLong("hideForWebContractGroups"));
            }
        }

        if (tariffOptions.size() == 0) {
            return;
        }

        query = "UPDATE tariff_option SET hideForWebContractGroups=0, hide_for_web_contract_labels=? WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            tariffOptions.forEach((id, contractGroups) -> {
                try {
                    List<Integer> ids = Utils.toIntegerList(Utils.maskToEnum(contractGroups)).stream()
                            .mapToInt(x -> x + 2).boxed().collect(Collectors.toList());
                    ps.setString(1, Utils.toString(ids));
                    ps.setInt(2, id);
                    ps.addBatch();
                } catch (SQLException ex) {
                    logError(ex);
                }
            });
            ps.executeBatch();
        }
    }
}
