/*
 * Rewrites every stored value of one text parameter with a regular-expression replacement,
 * textFrom to textTo, both taken from the config JSON. The rows for that pid are read with one
 * select, and each is written back by its contract id. The method returns null. A failure is
 * logged and rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;

/**
 * Обновляет значения текстовых параметров (на основе регулярных выражений)
 */

public class LoaderTextParameterUpdateUtil extends LoaderBase
{
    @Override
    public String execute(String data, String config) throws BGException
    {
        JSONObject configJsonObject = new JSONObject(config);
        int parameterId = configJsonObject.optInt("parameterId", 0);
        // A missing textFrom would be an empty regex, which matches between every character, so
        // nothing is updated in that case.
        String textFrom = configJsonObject.optString("textFrom");
        if (textFrom.isEmpty())
        {
            return null;
        }
        String textTo = configJsonObject.optString("textTo");
        String tableName = ContractParameterPrefType.TYPE_TEXT.getTableName();
        
        try
        {
            PreparedStatement psUpdate = con.prepareStatement("UPDATE " + tableName + " SET val=? WHERE pid=? AND cid=?");
            // pid stays bound for every update. The value and cid are rebound for each row.
            psUpdate.setInt(2, parameterId);
            
            PreparedStatement psSelect = con.prepareStatement("SELECT * FROM " + tableName + " WHERE pid=?");
            psSelect.setInt(1, parameterId);
            ResultSet resultSet = psSelect.executeQuery();
            
            while(resultSet.next())
            {
                // replaceAll treats textTo as a replacement string, so group references work:
                // textFrom "(\d+)-(\d+)" with textTo "$2-$1" turns "12-34" into "34-12". A row
                // whose value does not change is still written back.
                psUpdate.setString(1, resultSet.getString("val").replaceAll(textFrom, textTo));
                psUpdate.setInt(3, resultSet.getInt("cid"));
                psUpdate.executeUpdate();
            }
            
            resultSet.close();
            psSelect.close();
            psUpdate.close();
        }
        catch (Exception ex)
        {
            logError(ex);
            throw new BGException(ex);
        }
        
        return null;
    }
}
