/*
 * Generates one-time passwords for contracts and keeps them in the contract_password_once table,
 * keyed by contract title. addPassword stores a password together with its expiry moment in the dt
 * column. findContractTitle and getContractPasswordOnceByContractTitle read rows back, the two
 * delete methods remove them, and addVerificationCounter counts failed checks. Every statement
 * runs on the Connection passed to the constructor, which the class never closes, so the caller
 * owns its lifecycle and transaction.
 */
package ru.seltevo.bgbilling.kernel.contract.function.server;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Random;

import ru.seltevo.bgbilling.kernel.contract.function.server.bean.ContractPasswordOnce;
import ru.seltevo.common.TimeUtils;

public class PasswordManager {
    /**
     * Created lazily as a SecureRandom on the first getOncePassword call and reused by later
     * calls.
     */
    private Random random;
    private Connection con;

    private static final String TABLE_NAME = "contract_password_once";

    public PasswordManager(Connection con) {
        this.con = con;
    }

    public String findContractTitle(String passwordOnce) throws SQLException {
        String contractTitle = null;
        if (passwordOnce != null) {
            // dt holds the expiry moment, so only passwords that have not yet expired match.
            String query = "SELECT contract_title FROM " + TABLE_NAME + " WHERE password=? AND dt>?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int i = 1;
                ps.setString(i++, passwordOnce);
                ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
                try (ResultSet resultSet = ps.executeQuery()) {
                    // If several rows share the password, the last one read wins; with no match or
                    // a null argument the method returns null.
                    while (resultSet.next()) {
                        contractTitle = resultSet.getString(1);
                    }
                }
            }
        }
        return contractTitle;
    }

    public void addPassword(String contractTitle, long passwordExpireMinute, String password) throws SQLException {
        // A null title or password makes the call a silent no-op.
        if (contractTitle != null && password != null) {
            Date d = new Date();
            String query = "INSERT INTO " + TABLE_NAME + " SET dt=?, contract_title=?, password=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int i = 1;
                // Expiry is now plus the minutes converted to milliseconds, so 60 minutes adds
                // 3,600,000 ms.
                ps.setTimestamp(i++, new Timestamp(d.getTime() + passwordExpireMinute * 60 * 1000));
                ps.setString(i++, contractTitle);
                ps.setString(i++, password);
                ps.executeUpdate();
            }
        }
    }

    public void deleteContractTitle(String passwordOnce) throws SQLException {
        if (passwordOnce != null) {
            String query = "DELETE FROM " + TABLE_NAME + " WHERE password=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int i = 1;
                ps.setString(i++, passwordOnce);
                ps.executeUpdate();
            }
        }
    }

    public void deleteByContract(String contractTitle) throws SQLException {
        if (contractTitle != null) {
            String query = "DELETE FROM " + TABLE_NAME + " WHERE contract_title=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int i = 1;
                ps.setString(i++, contractTitle);
                ps.executeUpdate();
            }
        }
    }

    public ContractPasswordOnce getContractPasswordOnceByContractTitle(String contractTitle) throws SQLException {
        ContractPasswordOnce contractPasswordOnce = null;
        if (contractTitle != null) {
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE contract_title=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                int i = 1;
                ps.setString(i++, contractTitle);
                try (ResultSet rs = ps.executeQuery()) {
                    // If several rows exist for one title, the last one read is returned; with
                    // none the result stays null.
                    while (rs.next()) {
                        contractPasswordOnce = getFromRs(rs);
                    }
                }
            }
        }
        return contractPasswordOnce;
    }

    public void addVerificationCounter(String contractTitle) throws SQLException {
        // There is no null check here; a null title compares to NULL in SQL, so no rows are
        // updated.
        String query = "UPDATE " + TABLE_NAME + " SET verification_counter=verification_counter+1 WHERE contract_title=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, contractTitle);
            ps.executeUpdate();
        }
    }


    private ContractPasswordOnce getFromRs(ResultSet rs) throws SQLException {
        // createTime is filled from dt, which addPassword sets to the expiry moment rather than
        // the insert time.
        return new ContractPasswordOnce()
            .setLastUpdate(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("lu")))
            .setCreateTime(TimeUtils.convertTimestampToLocalDateTime(rs.getTimestamp("dt")))
            .setContractTitle(rs.getString("contract_title"))
            .setCode(rs.getString("password"))
            .setVerificationCounter(rs.getInt("verification_counter"));
    }

    /**
     * Each character is drawn independently and uniformly from charArray, so a 6-character code
     * over a 62-symbol alphabet has 62^6 possible values. A len of 0 yields an empty string, and
     * an empty charArray makes nextInt throw IllegalArgumentException.
     */
    public String getOncePassword(int len, String charArray) {
        if (random == null) {
            random = new SecureRandom();
        }

        StringBuilder builder = new StringBuilder();
        int l = charArray.length();
        for (int i = 0; i < len; i++) {
            builder.append(charArray.charAt(random.nextInt(l)));
        }
        return builder.toString();
    }
}
