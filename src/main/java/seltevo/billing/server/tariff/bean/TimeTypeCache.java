/*
 * Keeps a static map from time type id to the TimeLimitSet parsed from each type's data string.
 * The map is loaded on first request and reloaded in the background after changes. A startup
 * thread registers a TimeTypesChangedEvent listener. Each event moves the reload deadline to one
 * minute ahead and starts a ReloadThread if none is running, so a burst of edits ends in one
 * reload after the last edit. Each load builds a new map and swaps it in whole, so readers never
 * see a half-filled map.
 */
package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.timetype.event.TimeTypesChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class TimeTypeCache {
    private static final Logger log = LoggerFactory.getLogger(TimeTypeCache.class);

    private static volatile Map<Integer, TimeLimitSet> limitMap;
    private static volatile long reloadTime;
    private static volatile Thread reloadThread;
    /**
     * This is the delay in milliseconds (60000, one minute) between the latest change event and
     * the reload.
     */
    private static final long RELOAD_AFTER_CORRECT = 60000L;
    private static Object loadMutex;

    static {
        new Thread("TimeTypeCacheInit") {
            @Override
            public void run() {
                try {
                    EventProcessor.getInstance().addListener(new EventListener<TimeTypesChangedEvent>() {
                        @Override
                        public void notify(TimeTypesChangedEvent e, EventListenerContext ctx) throws BGException {
                            // Later events only push the deadline forward. The thread that is
                            // already running keeps waiting until the new deadline passes.
                            reloadTime = System.currentTimeMillis() + RELOAD_AFTER_CORRECT;
                            if (reloadThread == null) {
                                reloadThread = new ReloadThread();
                            }
                        }
                    }, TimeTypesChangedEvent.class);

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }.start();

        loadMutex = new Object();
    }

    /**
     * The thread starts itself in its constructor, so creating one is enough to schedule a reload.
     */
    private static class ReloadThread extends Thread {
        public ReloadThread() {
            start();
        }

        @Override
        public void run() {
            try {
                // This loops because reloadTime can move while the thread sleeps. For example, an
                // event arriving 30 s into a 60 s wait makes the next sleep last about 60 s more.
                while( System.currentTimeMillis() < reloadTime ) {
                    sleep( reloadTime - System.currentTimeMillis() );
                }

                loadTimeTypes();
            } catch(Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                // The field is cleared in finally, so the next event starts a new thread even
                // after a failed load.
                reloadThread = null;
            }
        }
    }

    public static Map<Integer, TimeLimitSet> getLimitMap() {

        if (limitMap == null) {
            synchronized (loadMutex) {
                loadTimeTypes();

            }
        }

        // If the first load failed, limitMap is still null and null is returned.
        return limitMap;
    }

    private static void loadTimeTypes() {
        log.info("Reloading time types..");

        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try {
            Map<Integer, TimeLimitSet> limitMap = new HashMap<>();

            for (TimeType type : new TimeTypeManger(con).getTypeList()) {
                String data = type.getData();
                limitMap.put(type.getId(), new TimeLimitSet(data));
            }

            // The map is assigned only after every type has been parsed. On an exception the
            // previous map stays in use.
            TimeTypeCache.limitMap = limitMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

}
