/*
 * Rebuilds one text parameter for every contract from a template in the config, where each ${N} is
 * replaced by that contract's value of parameter N. All stored rows of the target are deleted
 * first. The placeholder ids are then collected from the template, and one row is inserted for
 * each contract. Statements run directly on the loader's connection, and any failure is logged and
 * rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.common.Utils;

/**
 * Объединяет значения зависимых текстовых параметров
 */

public class LoaderTextParameterMergeUtil extends LoaderBase
{
    @Override
    public String execute(String data, String config) throws BGException
    {
        JSONObject configJsonObject = new JSONObject(config);
        int parameterId = configJsonObject.optInt("parameterId", 0);
        String parameterPattern = configJsonObject.optString("pattern");
        String tableName = ContractParameterPrefType.TYPE_TEXT.getTableName();
        
        try
        {
            // очищаем
            PreparedStatement psDelete = con.prepareStatement("DELETE FROM " + tableName + " WHERE pid=?");
            psDelete.setInt(1, parameterId);
            psDelete.executeUpdate();
            psDelete.close();
            
            PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + tableName + " SET pid=?, cid=?, val=?");
            // pid is bound once here and stays bound for every execution below. Only cid and val
            // change per contract.
            psInsert.setInt(1, parameterId);
            
            // определяем список pid-ов
            Set<Integer> pids = new HashSet<Integer>();
            {
                // Only placeholders holding decimal digits count. For "${12} / ${34} / ${12}" the
                // set becomes {12, 34}, and an id that parses to 0 is dropped.
                Pattern pattern = Pattern.compile("\\$\\{(\\d+)\\}");
                Matcher matcher = pattern.matcher(parameterPattern);
                while(matcher.find())
                {
                    int id = Utils.parseInt(matcher.group(1), 0);
                    if(id > 0)
                    {
                        pids.add(id);
                    }
                }
            }
            
            // With no usable placeholder, the target is only cleared and no rows are inserted.
            if(!pids.isEmpty())
            {
                // перебираем список договоров
                try(ContractDao contractDao = new ContractDao(con, 0))
                {
                    PreparedStatement psSelect = con.prepareStatement("SELECT id FROM contract");
                    ResultSet resultSet = psSelect.executeQuery();
                    while(resultSet.next())
                    {
                        int contractId = resultSet.getInt(1);
                        String val = parameterPattern;
                        
                        // Values for all placeholder ids are fetched for the contract in one call,
                        // keyed by parameter id.
                        Map<Integer, String> values = contractDao.getContractParameterValuesForParameterIds(contractId, pids);
                        for(int key : pids)
                        {
                            // Every occurrence of ${key} is replaced, and quoteReplacement keeps $
                            // and backslashes in values literal. With template "${12}-${34}" and
                            // values A and B the result is "A-B". A missing value comes back null
                            // from get and goes through Utils.maskNull first.
                            val = val.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(Utils.maskNull(values.get(key))));
                        }
                        
                        // это только текст
                        psInsert.setInt(2, contractId);
                        psInsert.setString(3, val);
                        psInsert.executeUpdate();
                    }
                    
                    resultSet.close();
                    psSelect.close();
                }
                catch(Exception ex)
                {
                    // This error is passed on to the caller, which logs it and reports the failure.
                    throw ex;
                }
            }
            
            psInsert.close();
        }
        catch (Exception ex)
        {
            logError(ex);
            throw new BGException(ex);
        }
        
        return null;
    }
}
