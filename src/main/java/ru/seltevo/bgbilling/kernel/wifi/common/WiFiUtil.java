/*
 * Static helpers for a Wi-Fi billing client. They convert IPv4 addresses between four-byte arrays,
 * packed ints and dotted strings, and send and receive WiFiPacket datagrams over a DatagramSocket.
 * They also POST form-encoded requests to a billing server's /executer endpoint and pass the
 * parsed XML reply to checkStatus. That reply is accepted only if
 * CommonTransferManager.checkAnswer matches it against a random value added to each request.
 */
package ru.seltevo.bgbilling.kernel.wifi.common;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.CommonTransferManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;

public class WiFiUtil
{
    /**
     * Copies the four bytes starting at from and formats them; an array with fewer than four bytes
     * after from throws an index exception.
     */
    public static String getIp( byte[] data, int from)
    {
        byte [] ip = new byte[4];
        System.arraycopy( data, from, ip, 0, 4);
        return getIp( ip);
    }        
    public static String getIp( byte[] ip)
    {
        String ipString = "";        
        for(int i=0;i<4;i++)            
        {
            ipString += Utils.unsignedByteToInt( ip[i]);
            if (i!=3) ipString += ".";            
        }        
        return ipString;
    }
    public static String getIp( int ip)
    {
        String ipString = "";        
        for(int i = 0, shift=24 ;i<4;i++, shift-=8)            
        {
            ipString += ( ip>>shift ) & 0xff;
            if (i!=3) ipString += ".";            
        }        
        return ipString;
    }    
    /**
     * The first part lands in the top byte and each following part 8 bits lower, so a string with
     * fewer than four parts leaves the low bytes zero; a non-numeric part throws
     * NumberFormatException.
     */
    public static int getIp( String ip)
    {        
        String [] ips = ip.split("\\.");
        long result = 0L;
        for(int i = 0, shift=24 ;i<ips.length; i++, shift-=8)            
            result+= ( Integer.valueOf(ips[i]) << shift );        
        return (int)result;
    }
    /**
     * Big-endian: the first byte is the most significant, so {1, 2} gives 258; an empty array
     * gives 0.
     */
    public static int byteToInt( byte buf[])
    {
       int result = 0;
       for(   
           int i=0, shift=(buf.length-1)*8;
           i < buf.length;
           i++, shift-=8
          )
       {
           result += Utils.unsignedByteToInt(buf[i])<<shift;
       }
       return result;
    }        
    public static void sendPacket( DatagramSocket socket, WiFiPacket packet) 
        throws IOException
    {
        byte data[] = packet.serialize();
        // The datagram carries no destination, so the socket must already be connected.
        DatagramPacket dataPack = new DatagramPacket(data ,data.length);

        socket.send(dataPack);
    }
    public static void sendPacket( DatagramSocket socket, WiFiPacket packet, String host, int port) 
        throws IOException
    {
        byte data[] = packet.serialize();
        // The host name is resolved on every call.
        DatagramPacket dataPack = new DatagramPacket(data ,data.length, InetAddress.getByName(host), port);

        socket.send(dataPack);
    }
    /**
     * Blocks until a datagram arrives and returns null when parse reports failure.
     */
    public static WiFiPacket recievePacket( DatagramSocket socket, String secret) 
        throws IOException
    {
        byte buf[] = new byte[4096];
        DatagramPacket dataPacketIn = new DatagramPacket(buf, buf.length);
        // Datagrams longer than the 4096-byte buffer are truncated, and parse is given the whole
        // buffer rather than only the received length.
        socket.receive(dataPacketIn);
        
        WiFiPacket packetIn = new WiFiPacket();
        // The secret is set before parse is called on the packet.
        packetIn.setSecret(secret);
        if( !packetIn.parse(dataPacketIn.getData()))
        {
            packetIn = null;
        }        
        return packetIn;
    }
    /**
     * Returns null when the status is neither "error" nor "message", the server's message when it
     * is, and a fixed error text when there is no document.
     */
    public static String checkStatus( Document doc) throws Exception
    {
        String result = null;
        if (doc == null)
        {
            result = "неизвестная ошибка";
        }
        else
        {
            Element data = doc.getDocumentElement();
            // Uses the root when it is named "data", otherwise looks the element up.
            if (!"data".equals(data.getNodeName()))
            {
                data = (Element) XMLUtils.getNode(doc, "data");
            }
            String status = data.getAttribute("status");
            if (status.equals("error") || status.equals("message"))
            {
                result = Utils.getMessage(doc);
            }    
        }
        
        
        return result;        
    }
    public static Document getDocument( Map<String, String> request, String host, String login, String password)
        throws Exception {

        Document doc = null;
        try
        {
            // This random value is stored in the caller's map, so the map is changed, and the same
            // value is later checked against the reply.
            String randomBytes = Utils.randomAlphanumeric(24);
            request.put(Utils.swapWords("GBiBllniSgceert"), randomBytes);

            URL url = (new URI(host + "/executer")).toURL();
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();            
            // Only the connect timeout is set; reading the response has no timeout here.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            String auth = login + ":" + password;

            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeUTF8(auth));
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            urlConnection.connect();

            // Each pair is URL-encoded as UTF-8 and followed by "&", including the last one.
            // Closing the writer finishes the body before getResponseCode is read.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()))) {
                for(Map.Entry<String, String> entry : request.entrySet()) {
                    bw.write(URLEncoder.encode(entry.getKey(),"UTF-8"));
                    bw.write("=");
                    bw.write(URLEncoder.encode(entry.getValue(),"UTF-8"));
                    bw.write("&");
                }
            }

            byte result[] = null;
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = Utils.readByBlock(urlConnection.getInputStream());
                urlConnection.disconnect();
                // A parse error propagates as an exception rather than being wrapped in a
                // BGException.
                doc = XMLUtils.parseDocument(result, XMLUtils.ErrorShowType.EXCEPTION);
                if (!CommonTransferManager.checkAnswer(doc, randomBytes)) {
                    throw new BGException("Ошибка обмена с сервером биллинга (digest)");
                }
            } else {
                urlConnection.disconnect();
                throw new BGException("Ошибка обмена с сервером биллинга (http-" + responseCode + ")");
            }
        }
        catch (IOException ex)
        {
            // Network failures are rethrown as BGException with the cause kept.
            throw new BGException("Ошибка обмена с сервером биллинга", ex);
        }
        return doc;
    }    
}
