/*
 * Migrates the single legacy bank record of each legal-type customer, stored in the JSON data
 * column under customer.bank, into the customer.banks array, then removes the legacy key. Each row
 * is parsed, changed and written back on its own, and the run-once flag is set only after every
 * row has been processed.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ConverterCustomerBank extends AbstractBGConverter {
    private static final String CONVERTER_DB_KEY = "customer.bank.converter.run";

    @Override
    public void runConverter(Connection con) {
        boolean needConvert = Utils.maskBlank(ServerUtils.getSetupValue(con, CONVERTER_DB_KEY), "0").equals("0");
        if (needConvert) {
            String querySelect = "SELECT * FROM `customer` WHERE type='u'";
            String queryUpdate = "UPDATE `customer` SET `data`=? WHERE id=?";
            try (PreparedStatement psSelect = con.prepareStatement(querySelect);
                 PreparedStatement psUpdate = con.prepareStatement(queryUpdate);) {
                 try (ResultSet rs = psSelect.executeQuery();) {
                     while (rs.next()) {
                         int id = rs.getInt("id");
                         String data = rs.getString("data");
                         // Data that is not valid JSON makes the constructor throw. The outer
                         // catch then ends the whole run without setting the flag, so the next
                         // start retries from the first row.
                         JSONObject json = new JSONObject(data);
                         JSONObject customer = json.optJSONObject("customer");
                         if (customer == null) {
                             customer = new JSONObject();
                             json.put("customer", customer);
                         }
                         JSONObject bank = customer.optJSONObject("bank");
                         if (bank == null) {
                             // Customers without a legacy bank are not rewritten. This also makes
                             // a rerun skip rows that were already migrated, because their bank
                             // key has been removed.
                             continue;
                         }
                         JSONArray banks = customer.optJSONArray("banks");
                         if (banks == null) {
                             banks = new JSONArray();
                             customer.put("banks", banks);
                         }
                         boolean add = true;
                         // An existing entry counts as a duplicate when its bik equals the legacy
                         // bik and its accountR equals the legacy account. For example, a legacy
                         // record with bik B and account A matches an entry with bik B and
                         // accountR A, so nothing is appended, but the legacy key is still removed
                         // below.
                         for (int index = 0; index < banks.length(); index++) {
                             JSONObject b = banks.getJSONObject(index);
                             if (bank.optString("bik").equals(b.optString("bik"))
                                     && bank.optString("account").equals(b.optString("accountR"))) {
                                 add = false;
                                 break;
                             }
                         }
                         if (add) {
                             // The new entry renames two fields: account becomes accountR and
                             // accountK becomes accountC. It also gets a newly generated UUID.
                             JSONObject b = new JSONObject()
                                     .put("bik", bank.optString("bik"))
                                     .put("accountR", bank.optString("account"))
                                     .put("accountC", bank.optString("accountK"))
                                     .put("name", bank.optString("name"))
                                     .put("uuid", UUID.randomUUID().toString());
                             banks.put(b);
                         }
                         customer.remove("bank");
                         psUpdate.setString(1, json.toString());
                         psUpdate.setInt(2, id);
                         psUpdate.executeUpdate();
                     }
                 }
                 ServerUtils.setSetupValue(con, CONVERTER_DB_KEY, "1");
            } catch (Exception ex) {
                logError(ex);
            }
        }
    }
}
