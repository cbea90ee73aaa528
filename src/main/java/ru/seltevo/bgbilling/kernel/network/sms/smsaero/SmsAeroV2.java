/*
 * Sends one SMS through a version-2 HTTP gateway. sendMsg builds a GET URL with the UTF-8 encoded
 * number, text and sign plus any optional parameters, then sends it with java.net.http.HttpClient,
 * using basic credentials built from the email and API key. Any failure during the request is
 * logged through BGLogger and an empty string is returned, so a caller cannot tell a failure from
 * an empty body. setUseHttp affects only sendMsg calls made after it.
 */
package ru.seltevo.bgbilling.kernel.network.sms.smsaero;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

public class SmsAeroV2 extends BGLogger
{
	private String email;
	private String apiKey;
	private boolean SMSC_HTTP = false;

	public SmsAeroV2(String email, String apiKey)
    {
        this.email = email;
        this.apiKey = apiKey;
    }

    /**
     * The number, text and sign values must be non-null, because they are encoded directly and
     * outside the try block.
     */
    public String sendMsg(String number, String text, String sign,
		String callbackUrl, String callbackFormat, Date dateSend) throws IOException
    {
		// HTTPS is used unless setUseHttp(true) was called; the setting sms.smsaero.v2.url gives another gateway address.
		StringBuilder url = new StringBuilder(Setup.getSetup().get("sms.smsaero.v2.url", SMSC_HTTP ? "http://gate.smsaero.ru/v2/sms/send?" :
			"https://gate.smsaero.ru/v2/sms/send?"))
                .append("number=" + URLEncoder.encode(number, "utf-8"))
                .append("&text=" + URLEncoder.encode(text, "utf-8"))
                .append("&sign=" + URLEncoder.encode(sign, "utf-8"));

  		// Each optional parameter is appended only when it is non-null. dateSend becomes whole
  		// Unix seconds, so 90 000 ms gives dateSend=90.
  		Optional.ofNullable(dateSend).ifPresent(o->url.append(
  			"&dateSend=" + Long.toString(dateSend.getTime() / 1000)));

		Optional.ofNullable(callbackUrl).ifPresent(o->url.append(
			"&callbackUrl=" + encode(callbackUrl)));

		// callbackFormat is appended as given, without URL encoding.
		Optional.ofNullable(callbackFormat).ifPresent(o->url.append(
			"&callbackFormat=" + o));

        String line = "";

        try
        {
			// HttpClient asks this Authenticator for credentials only when the server sends an
			// authentication challenge.
			HttpClient httpClient = HttpClient.newBuilder().authenticator(
	            new Authenticator()
	            {
	                protected PasswordAuthentication getPasswordAuthentication()
	                {
	                    return new PasswordAuthentication(
						email, apiKey.toCharArray());
	                };
	            }).build();

			HttpRequest httpRequest = HttpRequest.newBuilder().GET().uri(
				URI.create(url.toString())).build();

			line = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString()).body();
		}
		catch (Exception ex)
		{
			logError(ex);
		}

        return line;
    }

    public void setUseHttp (boolean set_)
    {
		SMSC_HTTP = set_;
	}

	/**
	 * After logging an encoding failure, this returns an empty string, so the parameter is still
	 * appended but with an empty value.
	 */
	private String encode(String text_)
	{
		try
		{
			return URLEncoder.encode(text_, "utf-8");
		}
		catch (Exception ex)
		{
			logError(ex);
		}

		return "";
	}
}
