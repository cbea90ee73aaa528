/*
 * Sends one SMS through an HTTP gateway. It builds a GET URL that carries the credentials,
 * recipient, text and sender as UTF-8 encoded query parameters, opens that URL, and returns the
 * whole response body as a string. The base URL comes from the sms.smsaero.url setting, and
 * SMSC_HTTPS chooses the default scheme.
 */
package ru.seltevo.bgbilling.kernel.network.sms.smsaero;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import ru.seltevo.bgbilling.server.util.Setup;

public class SmsAero
{
    String login;

    String password;

    boolean SMSC_HTTPS = true;

    public SmsAero(String login, String password)
    {
        this.login = login;
        this.password = password;
    }

    /**
     * The login, password, phone, message and from values must be non-null, because
     * URLEncoder.encode rejects null. The from2 and date values are optional.
     */
    public String sendMsg(String phone, String message, String from, String from2, Date date) throws IOException
    {
        StringBuilder url = new StringBuilder(Setup.getSetup().get("sms.smsaero.url", SMSC_HTTPS ? "https://gate.smsaero.ru/send/?" : "http://gate.smsaero.ru/send/?"))
                .append("user=" + URLEncoder.encode(login, "utf-8")).append("&password=" + URLEncoder.encode(password, "utf-8"))
                .append("&to=" + URLEncoder.encode(phone, "utf-8")).append("&text=" + URLEncoder.encode(message, "utf-8"))
                .append("&from=" + URLEncoder.encode(from, "utf-8"));

        if (from2 != null)
        {
            url.append("&from2=" + URLEncoder.encode(from2, "utf-8"));
        }

        if (date != null)
        {
            // The date is sent as whole Unix seconds, so a Date at 1500 ms past the epoch gives
            // date=1.
            url.append("&date=" + Long.toString(date.getTime() / 1000));
        }

        URL u = URI.create(url.toString()).toURL();
        InputStream is = u.openStream();

        String line = "";

        // The body is decoded with the platform default charset, one char at a time, and closing
        // the reader also closes the stream.
        try (InputStreamReader reader = new InputStreamReader(is))
        {
            int ch;

            while ((ch = reader.read()) != -1)
            {
                line += (char) ch;
            }
        }

        return line;
    }
}
