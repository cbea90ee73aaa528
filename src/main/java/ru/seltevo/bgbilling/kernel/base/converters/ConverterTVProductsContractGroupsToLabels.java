/*
 * Replaces contract-group bitmasks stored on product specifications with lists of label ids. It
 * does this for two column pairs: the groups a product is offered to and the groups for which it
 * is hidden on the web. Each pass reads the ids with a positive mask into a map, then in one batch
 * writes the label list and sets the mask to zero. Because converted rows end with mask 0, a later
 * run skips them, and nothing runs when the table is absent. An exception from the first pass is
 * logged and the second pass does not run.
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

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Конвертация битовых масок групп ЛС в доступных и скрытых SmartTV пакетах на список меток
 */
public class ConverterTVProductsContractGroupsToLabels extends AbstractBGConverter {

    private static final String PRODUCT_TABLE_NAME = "inv_product_spec";

    @Override
    public void runConverter(Connection connection) {
        // Installations without the product table are skipped without error.
        if (!ServerUtils.tableExists(connection, PRODUCT_TABLE_NAME))
            return;

        try {
            convertGroupsToLabels(connection);
            convertHideForWebContractGroupsToLabels(connection);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Конвертация битовой маски групп ЛС на список меток
     *
     * @param connection
     * @throws SQLException
     */
    private void convertGroupsToLabels(Connection connection) throws SQLException {
        Map<Integer, Long> productsWithGroups = new HashMap<>();
        String query = "SELECT id, contractGroups FROM " + PRODUCT_TABLE_NAME;
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                long contractGroups = rs.getLong("contractGroups");
                // Only positive masks are kept, so rows already converted to 0 are ignored.
                if (rs.getLong("contractGroups") > 0) {
                    productsWithGroups.put(rs.getInt("id"), contractGroups);
                }
            }
        }

        // With nothing to convert, no update statement is prepared.
        if (productsWithGroups.size() == 0) {
            return;
        }

        query = "UPDATE " + PRODUCT_TABLE_NAME + " SET contractGroups=0, contractLabels=? WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            productsWithGroups.forEach((productId, groups) -> {
                try {
                    // Each value produced from the mask is raised by 2 to become a label id, so
                    // values 0 and 3 give labels 2 and 5. The list is then stored as one string.
                    List<Integer> ids = Utils.toIntegerList(Utils.maskToEnum(groups))
                            .stream()
                            .mapToInt(x -> x+2)
                            .boxed()
                            .collect(Collectors.toList());
                    ps.setString(1, Utils.toString(ids));
                    ps.setInt(2, productId);
                    ps.addBatch();
                } catch (SQLException ex) {
                    logError(ex);
                }
            });
            // Zeroing the mask in the same update is what stops a rerun from converting the row
            // twice.
            ps.executeBatch();
        }
    }

    /**
     * Конвертация битовой маски,где указывается для каких групп ЛС данная услуга будет скрыта в веб-портале, на список меток
     *
     * @param connection
     * @throws SQLException
     */
    private void convertHideForWebContractGroupsToLabels(Connection connection) throws SQLException {
        Map<Integer, Long> productsWithGroups = new HashMap<>();
        // Here the positive-mask filter is done in SQL rather than in the read loop.
        String query = "SELECT id, hideForContractGroups FROM " + PRODUCT_TABLE_NAME + " WHERE hideForContractGroups>0";
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                productsWithGroups.put(rs.getInt("id"), rs.getLong("hideForContractGroups"));
            }
        }

        if (productsWithGroups.size() == 0) {
            return;
        }

        query = "UPDATE " + PRODUCT_TABLE_NAME + " SET hideForContractGroups=0, hideForContractLabels=? WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            productsWithGroups.forEach((productId, groups) -> {
                try {
                    // The same offset of 2 as in the first pass, so hidden-group labels line up
                    // with the offered-group labels.
                    List<Integer> ids = Utils.toIntegerList(Utils.maskToEnum(groups))
                            .stream()
                            .mapToInt(x -> x+2)
                            .boxed()
                            .collect(Collectors.toList());
                    ps.setString(1, Utils.toString(ids));
                    ps.setInt(2, productId);
                    ps.addBatch();
                } catch (SQLException ex) {
                    logError(ex);
                }
            });
            ps.executeBatch();
        }
    }
}
