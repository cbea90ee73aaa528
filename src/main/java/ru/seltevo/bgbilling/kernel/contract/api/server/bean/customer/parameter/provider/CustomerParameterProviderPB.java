/*
 * Looks up an organization by INN or OGRN on the tax service's public business-data site, which
 * needs a chain of four form-encoded POSTs, and reshapes the final reply into the same JSON keys
 * the DaData provider returns. getCompanyData drives the chain: a search request returns a preview
 * id, and a second call on the search URL turns that id into a token. The company URL then trades
 * the token for an actual id and token, and a final call with both fetches the record that
 * parseCompanyData flattens. Every call goes through sendRequest, which retries empty replies and
 * accepts only status 200 with a JSON body.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

public class CustomerParameterProviderPB extends BGLogger implements CustomerParameterProvider
{
    private final static int DEFAULT_TIMEOUT_SECONDS = 3;
    /**
     * With four attempts and a two-second sleep after each empty reply, an endpoint that always
     * answers empty costs four sends and 8 s of sleeping before retryOnNullRequest gives up.
     */
    private static final int MAX_RETRIES = 4;
    private static final int RETRY_DELAY_MS = 2000;
    private final static String SEARCH_URL = "https://pb.nalog.ru/search-proc.json";
    private final static String COMPANY_URL = "https://pb.nalog.ru/company-proc.json";
    private final HttpClient httpClient;
    /**
     * The constants above are compile-time constants, so creating the instance after them reads no
     * uninitialized values. The singleton shares one HttpClient across all lookups.
     */
    private static final CustomerParameterProviderPB INSTANCE = new CustomerParameterProviderPB();

    private CustomerParameterProviderPB()
    {
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS)).build();
    }

    public static CustomerParameterProviderPB getInstance()
    {
        return INSTANCE;
    }


    @Override
    public JSONObject searchDataByINN(String inn) throws Exception
    {
        // INN and OGRN follow the same path; the value is only placed into the search query.
        return getCompanyData(inn);
    }

    @Override
    public JSONObject searchDataByOGRN(String ogrn) throws Exception
    {
        return getCompanyData(ogrn);
    }

    @Override
    public String getGuiTitle()
    {
        return "ФНС. Прозрачный бизнес";
    }

    private JSONObject getCompanyData(String inn)
    {
        try
        {
            // Each step needs the previous step's output, so the order cannot change: preview id,
            // then token, then actual id and token, then the company record.
            final String previewID = getPreviewRequestID(inn);
            final String token = getRequestToken(previewID);
            final JSONObject obj = getActualIDAndToken(token);
            // optString returns an empty string when id or token is missing, so such a gap is not
            // caught here and is passed on to the final request.
            final String actualID = obj.optString("id");
            final String actualToken = obj.optString("token");
            getLogger().debug("Actual ID and TOKEN = {}; {}", actualID, actualToken);
            final JSONObject data = companyDataSearchRequest(actualID, actualToken);
            return parseCompanyData(data);
        } catch (IOException | InterruptedException | PBAPIException e)
        {
            // Checked failures from the chain and from parsing become unchecked, which matches how
            // the DaData provider reports errors.
            throw new RuntimeException(e);
        }
    }

    /**
     * Checked exception raised for a missing vyp object and for non-200 replies. In this class it
     * is always caught and wrapped in a RuntimeException before leaving.
     */
    public static final class PBAPIException extends Exception
    {

        public PBAPIException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public PBAPIException(String message)
        {
            super(message);
        }
    }

    private JSONObject parseCompanyData(JSONObject json) throws PBAPIException
    {
        final JSONObject result = new JSONObject();
        JSONObject vypObj = json.optJSONObject("vyp");

        if (vypObj == null)
            throw new PBAPIException("Отсутствует объект 'vyp' в ответе");

        // isActive is true only when the status text matches the active-organization phrase
        // exactly; any other text or a missing field gives false.
        result.put("isActive", vypObj.optString("sulst_name_ex").equals("Действующая организация"));
        result.put("title", vypObj.optString("НаимЮЛСокр"));
        result.put("fullTitle", vypObj.optString("НаимЮЛПолн"));
        result.put("regDate", vypObj.optString("ДатаРег"));
        result.put("ogrn", vypObj.optString("ОГРН"));
        result.put("kpp", vypObj.optString("КПП"));
        result.put("inn", vypObj.optString("ИНН"));
        // Address and manager name are re-cased word by word, while the position gets only its
        // first word capitalized, as in the DaData provider.
        result.put("address", CustomerParameterProviderUtils.capitalizeEachWord(vypObj.optString("АдресРФ")));
        result.put("postIndex", vypObj.optString("index"));
        // Only the first manager is used. A missing or empty "masruk" makes masObj null, and the
        // supervisor is then left empty.
        JSONArray masrukArr = vypObj.optJSONArray("masruk");
        JSONObject superVisorObj = new JSONObject();
        JSONObject masObj = masrukArr == null ? null : masrukArr.optJSONObject(0);
        if (masObj != null)
        {
            superVisorObj.put("name", CustomerParameterProviderUtils.capitalizeEachWord(masObj.optString("name")));
            superVisorObj.put("position", CustomerParameterProviderUtils.capitalizeFirstWordOnly(masObj.optString("position")));
        }
        result.put("supervisor", superVisorObj);

        return result;
    }

    private String getPreviewRequestID(String inn) throws IOException, InterruptedException
    {
        getLogger().debug("Запрос requestId");
        // The INN or OGRN goes into queryAll alongside a fixed set of search flags. The reply's id
        // only identifies this search and is exchanged for a token in the next step.
        final JSONObject responseBody = sendRequest(getHttpPOSTRequest(URI.create(Setup.getSetup().get("pb.search.url", SEARCH_URL)),
                "queryAll=" + inn + "&mode=search-all&mspUI1=1&mspUI2=1&mspUI3=1&msplp1=1&msplp2=1&msplp3=1&uprType1=1&uprType0=1&orgFl=1&orgUl=1&npTypeDoc=1"));
        getLogger().debug("Ответ= {}", responseBody);
        return responseBody.optString("id");
    }

    private String getRequestToken(String previewID) throws IOException, InterruptedException
    {
        getLogger().debug("getRequestToken. previewID={}", previewID);
        final JSONObject response = sendRequest(getHttpPOSTRequest(URI.create(Setup.getSetup().get("pb.search.url", SEARCH_URL)),
                "id=" + previewID + "&method=get-response"));
        getLogger().debug("Response= {}", response);
        final JSONObject ulObj = response.optJSONObject("ul");
        getLogger().debug("ul={}", ulObj);
        // Without ul there is nothing to take a token from, so the call fails with the whole
        // response in the message.
        if (ulObj == null)
            throw new RuntimeException("Ошибка при получении токена. Ответ=" + response);
        JSONArray dataArr = ulObj.optJSONArray("data");
        // Only the first entry of ul.data is used, so with several matches the first one's token
        // is taken.
        String token = dataArr.optJSONObject(0).optString("token");
        getLogger().debug("token = {}", token);
        return token;
    }

    private JSONObject getActualIDAndToken(String token) throws IOException, InterruptedException
    {
        getLogger().debug("getActualIDAndToken. token = {}", token);
        final HttpRequest request = getHttpPOSTRequest(URI.create(Setup.getSetup().get("pb.company.url", COMPANY_URL)),
                "token=" + token + "&method=get-request");
        return sendRequest(request);
    }

    private JSONObject companyDataSearchRequest(String id, String token) throws IOException, InterruptedException
    {
        getLogger().debug("companyDataSearchRequest");
        final HttpRequest httpRequest = getHttpPOSTRequest(URI.create(Setup.getSetup().get("pb.company.url", COMPANY_URL)), "method=get-response&id=" + id + "&token=" + token);
        return sendRequest(httpRequest);
    }

    private HttpRequest getHttpPOSTRequest(URI uri, String body)
    {
        // Each request also carries a three-second response timeout, on top of the client's
        // three-second connect timeout.
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS))
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        getLogger().debug("HttpRequest = {}, Body = {}", request.toString(), body);
        return request;
    }

    private JSONObject sendRequest(HttpRequest request)
    {
        try
        {
            // Replies with a usable body are returned on the first try whatever their status; the
            // status is checked only afterwards.
            final HttpResponse<String> resp = retryOnNullRequest(request);
            // Status 200 with parseable JSON is the only success. A 200 with bad JSON is logged
            // and rethrown, and other codes become PBAPIException, wrapped into a RuntimeException
            // below.
            if (resp.statusCode() == 200)
            {
                final String body = resp.body();
                try
                {
                    return new JSONObject(body);
                } catch (JSONException ex)
                {
                    getLogger().error("Ошибка парсинга JSON. Body=" + body, ex);
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
            }
            throw new PBAPIException(String.format("Response error. code=%s, msg=%s", resp.statusCode(), resp.body()));
        } catch (IOException | InterruptedException | PBAPIException e)
        {
            throw new RuntimeException(e);
        }
    }

    private HttpResponse<String> retryOnNullRequest(HttpRequest request) throws IOException, InterruptedException
    {
        int attempt = 0;
        while (attempt < MAX_RETRIES)
        {
            final HttpResponse<String> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            final String body = resp.body();
            // A missing body or the literal text null counts as empty and triggers another
            // attempt; any other body, error pages included, ends the loop.
            if (body != null && !body.equals("null"))
                return resp;
            attempt++;
            // The sleep follows every failed attempt, including the fourth, so the last failure
            // waits once more before the exception is thrown.
            Thread.sleep(RETRY_DELAY_MS);
        }

        throw new RuntimeException("Истекло кол-во попыток для получения данных по запросу = " + request.toString());
    }

    @Override
    public boolean checkSourceCondition() throws Exception
    {
        // No key or other setup is read by this provider, so this source always reports itself as
        // ready.
        return true;
    }
}
