/*
 * Builds contract comments from stored text patterns and writes them into the contract record.
 * updateContractComment looks up the pattern assigned to a contract and stores the text that
 * transformValueToComment produces. That method loads the pattern, lets event handlers replace it,
 * then fills ${param_N} placeholders from contract parameter values and ${client:key} placeholders
 * from the linked customer's data. getPids and getClientKeys find those placeholders by plain
 * string scanning. All methods share the one connection given to the constructor.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractCommentPatternEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class CommentPatternManager
    extends BGLogger
{
    private Connection con;

    public CommentPatternManager(Connection connection)
    {
        this.con = connection;
    }

    /**
     * Возвращает список шаблонов, отсортированный по title
     * @return List objects
     */
    public List<IdTitle> getContractCommentPatternList() throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        String query = "SELECT id, title FROM contract_comment_patterns ORDER BY title";
        try (PreparedStatement psSelect = con.prepareStatement(query); ResultSet rs = psSelect.executeQuery();)
        {
            while (rs.next())
            {
                list.add(new IdTitle(rs.getInt(1), rs.getString(2)));
            }
        }
        return list;
    }

    /**
     * Returns the ids of every contract whose title_pattern_id equals patternId, in database
     * order, or an empty list when there are none.
     */
    public List<Integer> getCidsByPatternId(int patternId) throws SQLException {
        List<Integer> cids = new ArrayList<>();
        String query = "SELECT id FROM contract WHERE title_pattern_id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, patternId);
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    cids.add(rs.getInt(1));
                }
            }
        }
        return cids;
    }

    public void updateContractComment(int contractId)
            throws SQLException
    {
        // Stays 0 when no contract row is found; the update below is then skipped, as it is for
        // any pattern id of 0 or less.
        int patternId = 0;
        String query = "SELECT title_pattern_id FROM contract WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId); // id договора
            try (ResultSet rs = ps.executeQuery();)
            {
                while (rs.next())
                {
                    patternId = rs.getInt(1);
                }
            }
        }

        if(patternId > 0) {
            query = "UPDATE contract SET comment=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setString(1, transformValueToComment(patternId, contractId));
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }
        }
    }


    /**
     * Returns the pattern text with its placeholders filled for contractId. An unknown patternId
     * starts from an empty string, and text that is blank after the event step is returned
     * unchanged.
     */
    public String transformValueToComment(int patternId, int contractId)
            throws SQLException
    {
        String rawValue = "";
        String query = "SELECT pat FROM contract_comment_patterns WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, patternId); // id паттерна
            try (ResultSet rs = ps.executeQuery();)
            {
                if (rs.next())
                {
                    rawValue = rs.getString(1);
                }
            }
        }
        ContractCommentPatternEvent event = new ContractCommentPatternEvent(contractId, rawValue);
        try {
            // Handlers may return a different pattern; if the request throws, the text read from
            // the table is kept.
            rawValue = EventProcessor.getInstance().request(event).getCommentPattern();
        } catch (BGException ex) {
            logError(ex);
        }
        if(Utils.notBlankString(rawValue)) {
            Set<Integer> pids = getPids(rawValue);
            if(!pids.isEmpty()) {
                try (ContractDao contractDao = new ContractDao(con, 0);) {
                    Map<Integer, String> values = contractDao.getContractParameterValuesForParameterIds(contractId, pids);
                    for (int key : pids) {
                        // quoteReplacement makes any $ or \ in a parameter value literal; each
                        // value first goes through Utils.maskNull.
                        rawValue = rawValue.replaceAll("\\$\\{param_" + key + "\\}", Matcher.quoteReplacement(Utils.maskNull(values.get(key))));
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            }
            // Client keys are collected after parameter substitution, so client placeholders
            // brought in by parameter values are filled too.
            Set<String> clientKeys = getClientKeys(rawValue);
            if(!clientKeys.isEmpty()){
                CustomerDao customerDao = new CustomerDao(con);
                try {
                    // The customer link is taken as of the current time; without a link, client
                    // placeholders remain as written.
                    Optional<CustomerLink> customerLink = customerDao.getCustomerLink(contractId, LocalDateTime.now());
                    if(customerLink.isPresent()){
                        JSONObject customer = customerDao.getCustomerDataJson(customerLink.get().getCustomerId());
                        for(String key: clientKeys){
                            // A key that optQuery cannot resolve yields null, which String.valueOf
                            // writes as the text null.
                            rawValue = rawValue.replaceAll("\\$\\{client:" + key + "\\}", Matcher.quoteReplacement(String.valueOf(customer.optQuery(key))));
                        }
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            }
        }
        return rawValue;
    }

    /**
     * Возвращает id параметров вставленые в паттерн
     * @param val паттерн
     * @return
     */
    private Set<Integer> getPids(String val){
        // An ordered set, so each pid appears once, in order of first appearance.
        Set<Integer> result = new LinkedHashSet<>();

        int last = 0;

        while(true){
            int found = val.indexOf("${param_", last);
            if(found == -1) break;

            // For example, in "Flat ${param_12}" the prefix is found at 5, last becomes 13, the
            // closing brace is at 15, and the text 12 is parsed. The next search starts past the
            // prefix, so the loop ends once no further prefix is found.
            last = found + 8; // + "${param_".length

            found = val.indexOf("}", last);

            Integer pid = Utils.parseInt(val.substring(last, found));
            result.add(pid);
        }

        return result;
    }

    /**
     * Возвращает ключи данных клиента, вставленные в паттерн
     * @param val паттерн
     * @return
     */
    private Set<String> getClientKeys(String val){
        Set<String> result = new LinkedHashSet<>();

        int last = 0;

        while(true){
            int found = val.indexOf("${client:", last);
            if(found == -1) break;

            // Same scan as getPids with a nine-character prefix; "${client:name}" gives the key
            // name, which is kept as text.
            last = found + 9; // + "${client:".length()

            found = val.indexOf("}", last);

            String key = val.substring(last, found);
            result.add(key);
        }

        return result;
    }
}
