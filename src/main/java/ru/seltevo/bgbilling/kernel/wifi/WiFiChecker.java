/*
 * Background thread that, about once a minute, reads per-IP byte counters (in/out pairs keyed by
 * IP string) from the manager's script helper, logs them at debug level and passes them to the
 * manager as live information. When configured, it also sends a RADIUS update for each client the
 * manager holds. init must be called with the manager before start, because run uses it right
 * away.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.common.model.Pair;

public class WiFiChecker extends Thread {
    private WiFiManager manager = null;
    private static Logger log = LogManager.getLogger();

    public void init(WiFiManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Configuration is read once when the thread starts, so a change to the send-updates flag
        // is not seen by a running checker.
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        // The outer loop restarts polling after any exception, following a one-minute pause, so
        // one failed round does not stop the thread; only an interrupt ends it.
        while (true) {
            try {
                for (;;) {
                    Map<String, Pair<Long, Long>> ipCountMap = manager.getScriptUtil().getIpCountInfo();

                    for (Map.Entry<String, Pair<Long, Long>> entry : ipCountMap.entrySet()) {
                        String ip = entry.getKey();
                        Pair<Long, Long> pair = entry.getValue();
                        log.debug("ip=" + ip + "; bytes in/out=" + pair.getFirst() + "/" + pair.getSecond());
                    }

                    manager.updateLiveInfo(ipCountMap);
                    if (cfg.isSendRadiusUpdates()) {
                        sendUpdateInfo(ipCountMap);
                    }

                    // One minute between rounds; an interrupt during this sleep ends the thread
                    // through the InterruptedException handler below, which restores the interrupt
                    // flag.
                    Thread.sleep(60000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                log.error("error WiFiChecker", e);
                try {
                    // An interrupt during the pause after an error ends the thread by throwing
                    // RuntimeException instead of returning quietly.
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                    log.error("", e);
                    throw new RuntimeException("Thread was interrupted!");
                }
            }
        }
    }

    /**
     * For every client in manager.getIpHash, the integer key is converted to string form to look
     * up its counters. A client with no counters still gets an update with 0 bytes in and out. Any
     * exception stops the rest of this round and is only logged.
     */
    private void sendUpdateInfo(Map<String, Pair<Long, Long>> ipCountMap) {
        try {
            Map<Integer, IpInfo> clients = manager.getIpHash();

            for (Map.Entry<Integer, IpInfo> entry : clients.entrySet()) {
                int ip = entry.getKey();
                IpInfo ipInfo = entry.getValue();
                String strIp = WiFiUtil.getIp(ip);
                Pair<Long, Long> pair = ipCountMap.get(strIp);

                long inputBytes = 0;
                long outBytes = 0;

                if (pair != null) {
                    inputBytes = pair.getFirst();
                    outBytes = pair.getSecond();
                }

                manager.getRadiusUtil().sendUpdatePacket(ipInfo.getLogin(), strIp, inputBytes, outBytes, ipInfo.getAcctSessionId(), ipInfo.getStartDate());
            }
        } catch (Exception e) {
            log.error("error send update info", e);
        }
    }
}
