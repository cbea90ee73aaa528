/*
 * Clears one parameter, chosen by parameterId in the config JSON (0 when absent), through the
 * shared deleteParameter call. It returns null on success, and a failure is logged and rethrown as
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Удаляет значения одного текстового параметра во всех договорах
 */

public class LoaderTextParameterDeleteUtil extends LoaderBase
{
    @Override
    public String execute(String data, String config) throws BGException
    {
        JSONObject configJsonObject = new JSONObject(config);
        int parameterId = configJsonObject.optInt("parameterId", 0);
        
        try
        {
            deleteParameter(parameterId);
        }
        catch (Exception ex)
        {
            logError(ex);
            throw new BGException(ex);
        }
        
        return null;
    }
}
