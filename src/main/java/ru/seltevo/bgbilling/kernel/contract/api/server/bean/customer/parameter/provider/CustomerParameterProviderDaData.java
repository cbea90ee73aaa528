/*
 * Looks up an organization by INN or OGRN through the DaData party suggestion service and reshapes
 * the first suggestion into a flat JSON object for filling customer parameters. One instance is
 * created eagerly and reads the API key once. Both search methods run the same path:
 * getCompanyData checks the configuration, getHttpPOSTRequest builds a JSON POST with the key in a
 * token header, and parseCompanyData copies selected fields out of the reply. Every failure
 * surfaces as an unchecked RuntimeException.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class CustomerParameterProviderDaData extends BGLogger implements CustomerParameterProvider
{
    private final static CustomerParameterProviderDaData INSTANCE = new CustomerParameterProviderDaData();
    private final static int DEFAULT_TIMEOUT_SECONDS = 3;
    private final static String DADATA_URL = "https://suggestions.dadata.ru/suggestions/api/4_1/rs/suggest/party";
    /**
     * Instance field initializers run before the constructor body, so the key is already loaded
     * when the constructor tests it. It is read once for the singleton's lifetime, while the URL
     * is re-read from Setup on every request.
     */
    private final String apiKey = Setup.getSetup().get("dadata.api.key");
    private final HttpClient httpClient;

    /**
     * A blank key leaves httpClient null instead of failing construction, so the class still loads
     * and checkSourceCondition later reports false.
     */
    private CustomerParameterProviderDaData()
    {
        if (Utils.isBlankString(apiKey))
        {
            getLogger().warn("Не указан API_KEY для сервиса DaData в конфигурации сервера");
            httpClient = null;
        }
        else
            this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS)).build();
    }

    public static CustomerParameterProviderDaData getInstance()
    {
        return INSTANCE;
    }

    @Override
    public JSONObject searchDataByINN(String inn) throws Exception
    {
        // Both searches send the value unchanged as the same query; nothing here tells an INN from
        // an OGRN.
        return parseCompanyData(getCompanyData(inn));
    }

    @Override
    public JSONObject searchDataByOGRN(String ogrn) throws Exception
    {
        return parseCompanyData(getCompanyData(ogrn));
    }

    private JSONObject getCompanyData(String innOrOgrn)
    {
        // Refuses the call before any network traffic when the key is missing, which also keeps
        // the null httpClient from being used.
        if (!checkSourceCondition())
            throw new RuntimeException("Не верная конфигурация для запроса. Проверьте ключ к API для сервиса DaData");
        try
        {
            final HttpResponse<String> response = this.httpClient.send(getHttpPOSTRequest(URI.create(Setup.getSetup().get("dadata.url", DADATA_URL)), innOrOgrn),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only status 200 is parsed. Any other status becomes a RuntimeException carrying the
            // code and body, and I/O or interrupt errors are wrapped the same way.
            if (response.statusCode() == 200)
                return new JSONObject(response.body());
            throw new RuntimeException(String.format("DaData statusCode=%s, body=%s", response.statusCode(), response.body()));
        } catch (InterruptedException | IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private JSONObject parseCompanyData(JSONObject json)
    {
        final JSONObject result = new JSONObject();

        // Only the first suggestion's data object is used; further matches in the array are
        // ignored.
        JSONObject suggestionsObj = json.optJSONArray("suggestions").optJSONObject(0).optJSONObject("data");

        JSONObject stateObj = suggestionsObj.optJSONObject("state");
        // isActive is true only for the exact status string ACTIVE; any other or missing status
        // gives false.
        result.put("isActive", stateObj.optString("status").equals("ACTIVE"));
        result.put("regDate", stateObj.optString("registration_date"));
        result.put("title", suggestionsObj.optJSONObject("name").optString("short_with_opf"));
        result.put("fullTitle", suggestionsObj.optJSONObject("name").optString("full_with_opf"));
        result.put("ogrn", suggestionsObj.optString("ogrn"));
        result.put("inn", suggestionsObj.optString("inn"));
        result.put("kpp", suggestionsObj.optString("kpp"));
        JSONObject addressObj = suggestionsObj.optJSONObject("address");
        result.put("address", addressObj.optString("value"));
        // This source supplies no separate postal index, so the key is filled with an empty string
        // to keep the same result shape as the other provider.
        result.put("postIndex", "");
        JSONObject managementObj = suggestionsObj.optJSONObject("management");
        // Without a management block an empty object stands in, so optString yields empty name and
        // position strings instead of failing.
        if (managementObj == null)
            managementObj = new JSONObject();
        JSONObject superVisorObj = new JSONObject();
        superVisorObj.put("name", managementObj.optString("name"));
        superVisorObj.put("position", CustomerParameterProviderUtils.capitalizeFirstWordOnly(managementObj.optString("post")));
        result.put("supervisor", superVisorObj);

        return result;
    }

    @Override
    public String getGuiTitle()
    {
        return "DaData";
    }

    private HttpRequest getHttpPOSTRequest(URI uri, String innOrOgrn)
    {
        // Blank input is refused before the request is built, so no call reaches the service with
        // an empty query.
        if (Utils.isBlankString(innOrOgrn))
            throw new RuntimeException("Не передан ИНН или ОГРН!");
        final JSONObject body = new JSONObject();
        body.put("query", innOrOgrn);
        // The body is a JSON object with a single query field, and the key goes in the
        // Authorization header after the Token prefix.
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Token " + this.apiKey).build();
        getLogger().debug("HttpRequest = {}, Body = {}", request.toString(), body);
        return request;
    }


    @Override
    public boolean checkSourceCondition()
    {
        // The two checks agree, because httpClient is null exactly when the key was blank at
        // construction.
        if (Utils.isBlankString(apiKey))
            return false;
        if (httpClient == null)
            return false;
        return true;
    }
}
