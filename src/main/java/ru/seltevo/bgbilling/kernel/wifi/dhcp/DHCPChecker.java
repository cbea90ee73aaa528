/*
 * A background thread ties DHCP lease expiry to the ARP table. addEntry records, per MAC, the
 * epoch second when its lease ends and rewrites the whole map to the file "leaseInfo" in the
 * working directory; the constructor reloads that file. Every 10 seconds run removes expired MACs
 * from the map and deletes their IPs from the ARP table. It then purges expired entries that are
 * no longer in ARP. The file format is a count line followed by a MAC line and an expiry line for
 * each entry.
 */
package ru.seltevo.bgbilling.kernel.wifi.dhcp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.server.util.ARPUtil;
import ru.seltevo.common.TimeUtils;

public class DHCPChecker extends Thread {

    private static Logger log = LogManager.getLogger();

    private Map<String, Integer> macHash; //ключ - mac, значение - timestamp окончания lease
    ARPUtil arpUtil;
    /**
     * Grace period in seconds added to each expiry before deletion; at 0 an entry is removed as
     * soon as the current second passes its expiry.
     */
    private static int TIME_DELTA = 0;

    public DHCPChecker()
    {
        // A concurrent map lets run remove entries while iterating and lets addEntry run from
        // other threads.
        macHash = new ConcurrentHashMap<String, Integer>();
        arpUtil = new ARPUtil();

        restoreData();
    }

    /**
     * leaseTime is in seconds, so now=1000 with leaseTime=3600 stores 4600. A new lease for the
     * same MAC replaces the old one, ip is only logged, and a null leaseTime throws on unboxing.
     */
    public void addEntry(String ip, String mac, Integer leaseTime)
    {
        int now = (int) ((new Date()).getTime() / 1000);
        int until = now + leaseTime;
        macHash.put(mac, until);

        log.debug("DHCPChecker: added new ip=" + ip + ",mac = " + mac + ", leaseTime(sec)=" + leaseTime
                + " (until " + showTime(until) + ")");
        saveData();
    }

    /**
     * Any failure, including a missing file or a bad count, clears the map so the thread starts
     * empty, and entries read before the failure are discarded.
     */
    private void restoreData()
    {
        macHash.clear();

        log.info("DHCPChecker: restoting lease info...");
        BufferedReader reader = null;
        byte buf[] = new byte[4];
        try
        {
            FileInputStream stream = new FileInputStream("leaseInfo");
            reader = new BufferedReader(new InputStreamReader(stream));
            int len = readInt(reader, buf);
            log.info("DHCPChecker: restored count =  " + len);
            for(int i=0;i<len;i++)
            {
                String mac = reader.readLine();
                int leaseTime = readInt(reader, buf);
                log.info("DHCPChecker: restored mac =  " + mac + ";leaseTime=" + leaseTime + " (until " + showTime(leaseTime) + ")");
                macHash.put(mac, leaseTime);
            }
        }
        catch(Exception ex)
        {
            log.info("DHCPChecker: restoring failed.");
            macHash.clear();
        }
        finally
        {
            try
            {
                // reader is still null if opening the file failed; the exception that close then
                // throws is ignored.
                reader.close();
            }
            catch(Exception ex)
            {

            }
        }
    }

    private int readInt(BufferedReader reader, byte buf[]) throws IOException
    {
        // Parses one line as a decimal int; a line that is not a number, or end of file, throws
        // NumberFormatException.
        return Integer.valueOf(reader.readLine());
    }

    /**
     * Overwrites the file with the current map, so entries removed by run stay in the file until
     * the next addEntry saves.
     */
    private void saveData()
    {
        log.info("DHCPChecker: saving lease info..");
        OutputStreamWriter writer = null;
        try
        {
            FileOutputStream stream = new FileOutputStream("leaseInfo");
            writer = new OutputStreamWriter(stream);
            writer.write(Integer.valueOf(macHash.size()).toString()+"\n");
            for(Map.Entry<String, Integer> entry : macHash.entrySet()) {
                writer.write(entry.getKey()+"\n");
                writer.write(String.valueOf(entry.getValue())+"\n");

                log.info("DHCPChecker: saving mac =  " + entry.getKey() + ";leaseTime(sec)="+String.valueOf(entry.getValue())
                        + " (until " + showTime(entry.getValue()) + ")");
            }
        }
        catch(Exception ex)
        {
            log.info("DHCPChecker: saving failed");
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch(Exception ex)
            {

            }
        }
    }
    public void run()
    {
        log.debug("DHCPChecker starting...");

        // Loops until the process ends; any exception is logged and followed by a 10-second pause,
        // and an interruption of that pause is ignored.
        while(true)
        {
            try
            {
                //удаляем протухшие MAC адреса из кеша ARP
                Map<String, String> macs = ARPUtil.getMACs();
                for(Map.Entry<String, String> entry : macs.entrySet())
                {
                    String ip = entry.getKey();
                    String mac = entry.getValue();
                    // MACs with no recorded lease are left untouched in the ARP table.
                    Integer leaseTime = macHash.get(mac);
                    long now = (new Date()).getTime()/1000;

                    // With expiry 4600 and TIME_DELTA 0, now=4601 removes the entry and now=4600
                    // keeps it.
                    if ((leaseTime != null) && (now > leaseTime + TIME_DELTA))
                    {
                        log.debug("DHCPChecker: deleting record from arp and hash..");

                        log.debug("DHCPChecker: now(sec)=" + now + " (" + showTime(now) + ")");
                        log.debug("DHCPChecker: leaseTime(sec)=" + leaseTime + " (until " + showTime(leaseTime) + ")");
                        macHash.remove(mac);
                        ARPUtil.deleteRecord(ip);
                    }
                }

                // Second pass for expired leases whose MAC has already left the ARP table.
                for(Map.Entry<String, Integer> entry : macHash.entrySet())
                {
                    long now = (new Date()).getTime()/1000;
                    String mac = entry.getKey();
                    Integer leaseTime = macHash.get(mac);

                    if ((leaseTime != null) && (now > leaseTime + TIME_DELTA))
                    {
                        macHash.remove(mac);
                    }
                }

                sleep(10000);
            }
            catch(Exception ex)
            {
                log.error("error DHCPChecker", ex);
                try
                {
                    sleep(10000);
                }
                catch(InterruptedException ie)
                {

                }
            }
        }
    }
    /**
     * Converts epoch seconds to a formatted date for log output.
     */
    private String showTime(long seconds)
    {
        Date date = new Date(seconds*1000);
        return TimeUtils.format(date, "dd.MM.yyyy HH:mm:ss");
    }


}
