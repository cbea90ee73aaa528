/*
 * Helpers for importing data from outside systems into billing. Three methods turn the address
 * city, street and country tables into maps keyed by lowercased title, and one turns the house
 * table into a map keyed by a house key string. loadTxtDB parses a delimited text file into one
 * field map per line. Other methods create, close and look up contracts through a ContractDao
 * built on the caller's connection, which the raw SQL here also uses. close() only delegates to
 * the DAO; nothing in this class calls close on the connection.
 */
package ru.seltevo.bgbilling.kernel.convert;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.Utils;

/**
 * Методы для конвертации данных из 3-rd party систем для биллинга.
 */
@Deprecated
public class ConvertUtil implements AutoCloseable
{
    /**
     * Used only by createContract, as the input for password generation.
     */
    private DefaultServerSetup setup;

    /**
     * Supplied by the caller and shared by the SQL in this class and by contractDao.
     */
    private Connection con;
    private ContractDao contractDao;

    public ConvertUtil(DefaultServerSetup setup, Connection con) throws BGException
    {
        this.setup = setup;
        this.con = con;

        // The DAO is built on the same connection, so contract calls and the raw queries here run
        // on one connection.
        contractDao = new ContractDao(con, 0);
    }

    @Override
    public void close() throws BGException
    {
        contractDao.close();
    }

    /**
     * Deletes rows of user_card_<mid_cc> and card_packet_<mid_cc> whose cid has no matching
     * contract: the LEFT JOIN leaves contract.id NULL only for such orphans. mid_cc only picks the
     * table suffix, so with mid_cc 3 the tables are user_card_3 and card_packet_3.
     */
    public void removeCerberCryptGarbage(int mid_cc) throws SQLException, BGException
    {
        String query;
        PreparedStatement ps;
        ResultSet rs;

        // интересует если: contract.id is null
        query = "SELECT uc.id, contract.id FROM user_card_" + mid_cc
            + " AS uc LEFT JOIN contract ON uc.cid = contract.id WHERE contract.id IS NULL";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        // Both id lists are read in full, and each statement is closed, before any DELETE runs.
        List<Integer> ucids = new ArrayList<Integer>();
        while (rs.next()) {
            ucids.add(rs.getInt(1));
        }
        rs.close();
        ps.close();

        // интересует если: contract.id is null
        query = "SELECT cp.id, contract.id FROM card_packet_" + mid_cc
            + " AS cp LEFT JOIN contract ON cp.cid = contract.id WHERE contract.id IS NULL";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        List<Integer> cpids = new ArrayList<Integer>();
        while (rs.next()) {
            cpids.add(rs.getInt(1));
        }
        rs.close();
        ps.close();

        // The DELETE is skipped when nothing was found, because an empty IN list would not be
        // valid SQL.
        if (ucids.size() > 0) {
            System.out.println("remove " + ucids.size() + " garbage user_card_" + mid_cc + "...");
            query = "DELETE FROM user_card_" + mid_cc + " WHERE id IN (" + Utils.toString(ucids) + ")";
            ps = con.prepareStatement(query);
            ps.executeUpdate();
            ps.close();
        }

        if (cpids.size() > 0) {
            System.out.println("remove " + cpids.size() + " garbage card_packet_" + mid_cc + "...");
            query = "DELETE FROM card_packet_" + mid_cc + " WHERE id IN (" + Utils.toString(cpids) + ")";
            ps = con.prepareStatement(query);
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Builds cityId -> lowercased street title -> {"id", "origin_title"}. Titles are compared
     * case-insensitively within one city, so the same title in two cities gives two separate
     * entries.
     */
    public Map<Integer, Map<String, Map<String, Object>>> getBillingStreetMap() throws SQLException
    {
        Map<Integer, Map<String, Map<String, Object>>> result = new HashMap<Integer, Map<String, Map<String, Object>>>();
        Map<String, Map<String, Object>> streets;
        Map<String, Object> map;

        int cityId, streetId;
        String title, query;
        PreparedStatement ps;
        ps = con.prepareStatement(query = "SELECT id, title, cityid FROM address_street");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            cityId = rs.getInt("cityid");
            title = rs.getString("title");
            streetId = rs.getInt("id");

            // The per-city map is created the first time a street of that city is read.
            streets = result.get(cityId);
            if (streets == null) {
                streets = new HashMap<String, Map<String, Object>>();
                result.put(cityId, streets);
            }

            // The first row wins for a title. If "Lenina" (id 7) is read before "LENINA" (id 9) in
            // one city, the key "lenina" keeps id 7, and id 9 is not reachable. With no ORDER BY,
            // which row comes first is up to the database.
            map = streets.get(title.toLowerCase());
            if (map == null) {
                map = new HashMap<String, Object>();
                map.put("id", streetId);
                map.put("origin_title", title);
                streets.put(title.toLowerCase(), map);
            }
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * Reads a whole text file and returns one map per line, with the fields matched to the columns
     * by position. With fields x,y,z and splitRegexp ";", the line "a; b" gives x="a", y="b",
     * z=null. Extra columns are ignored.
     */
    public static List<Map<String, String>> loadTxtDB(String filePath, String charsetName, String splitRegexp, String... fields)
        throws UnsupportedEncodingException, IOException
    {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        StringBuffer strBuffer = new StringBuffer();
        try (InputStream stream = new FileInputStream(filePath))
        {
            int count = 0;
            byte[] buff = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // All bytes are collected first and decoded once, so a multi-byte character that
            // straddles a chunk boundary stays whole.
            while ((count = stream.read(buff, 0, 1024)) > 0)
                bytes.write(buff, 0, count);
            // The charset is applied once to all the bytes; an unknown charset name raises
            // UnsupportedEncodingException.
            strBuffer.append(new String(bytes.toByteArray(), charsetName));
        }

        // Only "\n" splits lines. A trailing "\r" is removed later by trim(), and a final trailing
        // newline adds no empty entry, because split without a limit drops trailing empty strings.
        String[] lines = strBuffer.toString().split("\n");
        for (String line : lines) {
            // Blank lines are not skipped; a blank line gives "" for the first field and null for
            // the rest.
            line = line.trim();
            Map<String, String> map = new HashMap<String, String>();

            // A limit of -1 keeps trailing empty columns, so "a;;" yields three words: "a", "",
            // "".
            String[] words = line.split(splitRegexp, -1);

            int idx = 0;
            for (String fieldName : fields) {
                // idx moves forward only when a word is used, so once the columns run out, every
                // remaining field gets null.
                map.put(fieldName, idx < words.length ? words[idx++].trim() : null);
            }

            result.add(map);
        }

        return result;
    }

    /**
     * Builds streetId -> house key -> house id, with keys made by getHouseKey using the caller's
     * delimiter.
     */
    public Map<Integer, Map<String, Integer>> getBillingHouseMap(String delim) throws SQLException
    {
        Map<Integer, Map<String, Integer>> result = new HashMap<Integer, Map<String, Integer>>();
        Map<String, Integer> houses;
        int steetId, house, houseId;
        String key, query, frac;

        PreparedStatement ps;
        ps = con.prepareStatement(query = "SELECT streetid, house, id, frac FROM address_house");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            steetId = rs.getInt(1);
            house = rs.getInt(2);
            houseId = rs.getInt(3);
            frac = rs.getString(4);

            houses = result.get(steetId);
            if (houses == null) {
                houses = new HashMap<String, Integer>();
                result.put(steetId, houses);
            }

            key = getHouseKey(house, frac, delim);
            // Plain put: when two houses on a street produce the same key, the later row
            // overwrites the earlier one, unlike the first-wins street and city maps.
            houses.put(key, houseId);
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * Returns the house number alone when frac is null or blank after trimming; otherwise it
     * returns the number, delim and the lowercased frac. For example, (12, " A ", "/") gives
     * "12/a" and (5, null, "/") gives "5".
     */
    private static String getHouseKey(int house, String frac, String delim)
    {
        String result = String.valueOf(house);
        if (frac != null) frac = frac.trim();
        if (!Utils.isEmptyString(frac)) {
            result += delim + frac.toLowerCase();
        }
        return result;
    }

    /**
     * Builds lowercased city title -> {"id", "origin_title"}. For duplicate titles the first row
     * is kept and each later one is reported on stderr.
     */
    public Map<String, Map<String, Object>> getBillingCityMap() throws SQLException
    {
        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        Map<String, Object> map;

        int cityId;
        String title, query;
        PreparedStatement ps;
        ps = con.prepareStatement(query = "SELECT id, title FROM address_city");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            title = rs.getString("title");
            cityId = rs.getInt("id");

            map = result.get(title.toLowerCase());
            if (map == null) {
                map = new HashMap<String, Object>();
                map.put("id", cityId);
                map.put("origin_title", title);
                result.put(title.toLowerCase(), map);
            } else {
                System.err.println("dublicate city " + title);
            }
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * Builds lowercased country title -> {"id", "origin_title"}. Duplicates are not reported; the
     * last row read replaces earlier ones.
     */
    public Map<String, Map<String, Object>> getBillingCountryMap() throws SQLException
    {
        Map<String, Map<String, Object>> tarifMap = new HashMap<String, Map<String, Object>>();
        String query;
        PreparedStatement ps;
        ResultSet rs;

        ps = con.prepareStatement(query = "SELECT id, title FROM address_country");
        rs = ps.executeQuery();
        while (rs.next()) {
            Map<String, Object> map = new HashMap<String, Object>();
            int id = rs.getInt(1);
            String title = rs.getString(2);
            map.put("id", id);
            map.put("origin_title", title);

            tarifMap.put(title.toLowerCase(), map);
        }
        rs.close();
        ps.close();

        return tarifMap;
    }

    /**
     * Generates a password from setup, then creates the contract from the pattern with that title,
     * start date and password. A non-null comment needs a second step: it is set on the returned
     * contract and saved with an extra update. The DAO's result is returned as is, including null.
     */
    public Contract createContract(int pattern_id, String title, String comment, Date date1) throws Exception
    {
        String passwd = PswdGen.generatePassword(setup);

        ContractCreateData data = ContractCreateData.builder()
            .setPatternId(pattern_id)
            .setTitle(title)
            .setDateFrom(date1)
            .setPassword(passwd)
            .build();

        Contract contract = contractDao.createFromPattern(data, true);
        if (contract != null && comment != null) {
            contract.setComment(comment);
            contractDao.update(contract);
        }

        return contract;
    }

    /**
     * With fast set, only the contract's end date is changed and saved. Otherwise closing is
     * handed to the DAO's closeContract.
     */
    public void closeContract(int contractId, Date date, boolean fast) throws Exception
    {
        if (fast) {
            Contract contract = contractDao.get(contractId);
            contract.setDateTo(date);
            contractDao.update(contract);
        } else {
            contractDao.closeContract(contractId, 0, 0, date);
        }
    }

    /**
     * Looks up the contract that owns an address parameter with this pid, house id and exact flat
     * string. Only the first matching row is used. Null is returned when no row matches, or when
     * the DAO cannot load the cid, which is also reported on stderr.
     */
    public Contract findContract(int pid, int houseId, String flat) throws SQLException, BGException
    {
        Contract contract = null;
        String query = "SELECT cid FROM contract_parameter_type_2 WHERE pid=? AND hid=? AND flat=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, pid);
            ps.setInt(2, houseId);
            ps.setString(3, flat);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int contractId = rs.getInt(1);
                    contract = contractDao.get(contractId);
                    if (contract == null) {
                        System.err.println("error contract on contract_parameter_type_2.cid=" + contractId);
                    }
                }
            }
        }

        return contract;
    }
}
