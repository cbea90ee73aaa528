/*
 * Daemon thread that mirrors the .xsl files under ./webroot/xsl into the xsl_pattern table. Each
 * pass walks the directory and compares each file's name and modification time with the cached
 * XslPatternRuntimeMap. It upserts new or changed files, deletes rows whose file is gone, and
 * publishes XslModifiedEvent(0) so the cache reloads, then sleeps for checkPeriod. The period
 * comes from the xslt.cache.check.period setting in seconds (default 900), and it is read again
 * whenever module 0's configuration changes.
 */
package ru.seltevo.oss.kernel.xsl.server.worker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.kernel.xsl.common.bean.XslPattern;
import ru.seltevo.oss.kernel.xsl.common.event.XslModifiedEvent;
import ru.seltevo.oss.kernel.xsl.server.bean.XslPatternDao;
import ru.seltevo.oss.kernel.xsl.server.bean.XslPatternRuntime;
import ru.seltevo.oss.kernel.xsl.server.bean.XslPatternRuntimeMap;

public class XslPatterWorker extends Thread {

    /**
     * Loop flag, cleared only when the directory is missing; the thread then ends after its next
     * sleep.
     */
    private boolean run = true;
    private XslPatternRuntimeMap xslPatternRuntimeMap = null;
    /**
     * The setting is in seconds and is converted to milliseconds; the default of 900 gives 900000
     * ms, 15 minutes.
     */
    private long checkPeriod = Setup.getSetup().getLong("xslt.cache.check.period", 900)*1000;

    public XslPatterWorker() {
        this.setDaemon(true);
        try {
        EventProcessor.getInstance().addListener(new EventListener<ModuleConfigModifiedEvent>() {
			@Override
			public void notify(ModuleConfigModifiedEvent event, EventListenerContext ctx) throws Exception {
				// Only a configuration change of module 0 rereads the period; the new value
				// applies from the next sleep.
				if (event.getModuleId() == 0) {
					checkPeriod = Setup.getSetup().getLong("xslt.cache.check.period", 900)*1000;
			}}}, ModuleConfigModifiedEvent.class);
		} catch (Exception ex) {
			BGLogger.error(ex);
		}
        try {
            // On failure the error is logged and the field stays null; each pass's getMap call
            // then throws, and the loop's catch logs that.
            xslPatternRuntimeMap = XslPatternRuntimeMap.getInstance();
        } catch (Exception ex) {
        	BGLogger.error(ex);
        }
    }

    @Override
    public void run() {
        while(run) {
            try {
                // Resolved against the process working directory.
                final Path xslPath = Path.of(".", "webroot", "xsl");
                if (Files.exists(xslPath) && Files.isDirectory(xslPath)) {
                    // Walks subdirectories too, but files are keyed by file name alone, without
                    // their subdirectory.
                    final List<XslFile> fileNames = Files.walk(xslPath.toAbsolutePath())
                        .filter(a -> a.toString().endsWith(".xsl"))
                        .map(XslFile::new)
                        .toList();
                    final Map<String, XslPatternRuntime> map = xslPatternRuntimeMap.getMap();
                    // A file counts as changed when its name is not cached or its modification
                    // time in ms differs from the stored time; for example, a file stamped 2000
                    // against a cached 1000 is written again.
                    final List<XslFile> updateFileNames = fileNames.parallelStream().filter(a -> !map.containsKey(a.getName()) || a.getUpdateTime() != map.get(a.getName()).getUpdateTime()).toList();
                    // Cached names with no file of the same name left on disk are scheduled for
                    // deletion.
                    final List<String> deleteFileNames = map.keySet().parallelStream().filter(a -> fileNames.stream().filter(b -> b.getName().equals(a)).count() == 0).toList();

                    // When nothing differs, the pass touches neither the database nor the event
                    // bus.
                    if (!updateFileNames.isEmpty() || !deleteFileNames.isEmpty()) {
                        try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {

                            XslPatternDao xslPatternDao = new XslPatternDao(con);
                            for (XslFile xslFile : updateFileNames) {
                                xslPatternDao.update(xslFile.toXslPattern());
                            }
                            for (String name : deleteFileNames) {
                                xslPatternDao.delete(name);
                            }
                        }
                        // Published once per pass, after all writes and after the connection is
                        // closed.
                        EventProcessor.getInstance().publish(new XslModifiedEvent(0));
                    }
                } else {
                    // A missing directory stops the loop for good once the current sleep ends.
                    BGLogger.error("xslPath = "+xslPath.toString()+" not found");
                    run = false;
                }
            } catch (Exception ex) {
                BGLogger.error(ex);
            }
            try {
                // The thread sleeps after every pass, including a failed one; an interrupt only
                // cuts the sleep short and the loop goes on.
                sleep(checkPeriod);
            } catch (InterruptedException ex) {
                BGLogger.error(ex);
            }
        }
    }

    /**
     * Snapshot of one file's path, name and modification time, taken when it is constructed.
     */
    static class XslFile {
        private Path path;
        private String name;
        private long updateTime;

        XslFile(Path path) {
            this.path = path;
            this.name = path.getFileName().toString();
            try {
                // If the time cannot be read, the error is logged and updateTime stays 0.
                this.updateTime = Files.getLastModifiedTime(path).toMillis();
            } catch (Exception ex) {
                BGLogger.error(ex);
            }
        }

        public String getName() {
            return name;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public XslPattern toXslPattern() {
            try {
                // Reads the whole file with Files.readString, which decodes UTF-8; on any failure
                // it logs the path and returns null.
                return new XslPattern().setName(name).setUpdateTime(updateTime).setData(Files.readString(path));
            } catch (Exception ex) {
                BGLogger.error(path.toString()+" "+ex.toString());
                return null;
            }
        }
    }
}
