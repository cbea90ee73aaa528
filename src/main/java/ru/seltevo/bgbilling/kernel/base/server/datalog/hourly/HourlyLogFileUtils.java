/*
 * Finds and creates hourly data-log files kept per source under a base directory from
 * configuration, laid out as <base>/source_<id>/ followed by a dated subtree. Readers search both
 * the yyyy/yyyy-MM/yyyy-MM-dd and the yyyy/MM/dd layouts and accept three file-name styles, while
 * the month summary scans only the first layout. Writers always create files in the first layout,
 * numbered within each hour. Names starting with tmp or ending with data are skipped when reading.
 */
package ru.seltevo.bgbilling.kernel.base.server.datalog.hourly;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.common.ParameterMap;

public class HourlyLogFileUtils
{
    private static final Logger log         = LogManager.getLogger();

    // yyyy/yyyy-MM/yyyy-MM-dd
    private static String       directoryTemplate  = "yyyy/yyyy-MM/yyyy-MM-dd";
    /**
     * The second directory layout, searched only when reading.
     */
    private static String       directoryTemplate2 = "yyyy/MM/dd";

    public static final List<File> getLogFile(File path, Calendar hour)
    {
        return getLogFiles(path, hour);
    }

    public static final List<File> getLogFile(ParameterMap setup, String key, int sourceId, Calendar hour)
    {
        String path = getPath(setup, key, sourceId);

        return getLogFiles(new File(path), hour);
    }

    /**
     * With base /data under the given key and sourceId 3, this gives /data/source_3/ where the
     * separator is /; the trailing separator lets dated subdirectories be appended.
     */
    protected static String getPath(ParameterMap setup, String key, int sourceId)
    {
        return new StringBuilder(100)
                .append(setup.get(key, null))
                .append(File.separator + "source_")
                .append(sourceId)
                .append(File.separator)
                .toString();
    }

    /**
     * Найти файлы лога указанного часа.
     * @param path
     * @param hour
     * @return
     */
    private static final List<File> getLogFiles(File path, Calendar hour)
    {
        // For 2013-05-20 22:00 the two candidate directories are <path>/2013/2013-05/2013-05-20
        // and <path>/2013/05/20.
        File dir = new File(path, (new SimpleDateFormat(directoryTemplate)).format(hour.getTime()));
        File dir2 = new File(path, (new SimpleDateFormat(directoryTemplate2)).format(hour.getTime()));

        return getLogFiles(hour, dir, dir2);
    }

    private static List<File> getLogFiles(Calendar hour, File... dirs)
    {
        List<File> result = new ArrayList<File>();

        Date hr = hour.getTime();

        // For that hour the three alternatives match exactly log_22, log_2013-05-20-22 with any
        // suffix, and any name containing 2013-05-20.22. The quoted backslash-dot literal in the
        // date pattern puts an escaped dot into the regex.
        final Pattern pattern = Pattern.compile(
                // старый формат имён
                "(log_" + (new SimpleDateFormat("HH")).format(hr) + ")|"
                // новый формат имён
                + "(log_" + (new SimpleDateFormat("yyyy-MM-dd-HH")).format(hr) + ".*)|"
                // новый формат имён с префиксом
                + "(.*" + (new SimpleDateFormat("yyyy-MM-dd'\\.'HH")).format(hr) + ".*)");

        for (File dir : dirs)
        {
            try
            {
                // A missing directory is skipped, and an error on one directory is logged without
                // stopping the search of the other.
                if(dir.exists() && dir.isDirectory())
                {
                    FilenameFilter logFileFilter = new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            return (   !name.startsWith("tmp")
                                    && !name.endsWith("data")
                                    && pattern.matcher(name).matches() );
                        }
                    };

                    File files[] = dir.listFiles(logFileFilter);
                    result.addAll(Arrays.asList(files != null ? files : new File[0]));
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }

        // Sorting compares bare file names, so files from both layouts are interleaved by name,
        // and a name present in both layouts appears twice.
        Collections.sort(result, new Comparator<File>()
        {
            @Override
            public int compare(File o1, File o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return result;

    }

    /**
     * Returns 31 bitmasks, one per day: bit h of element d-1 is set when a log file for day d and
     * hour h exists. For example, log_2013-02-01-01.000.bgdl sets bit 1 of element 0, giving 2. A
     * missing month directory gives all zeros.
     */
    public static final int[] getLogExistsForMonth(ParameterMap setup, String key, Date month, int sourceId)
    {
        log.debug("getLogExistsForMonth: key={}, month={}, sourceId={}", key, month, sourceId);

        int[] result = new int[31];

        File dir = new File(getPath(setup, key, sourceId), (new SimpleDateFormat("yyyy/yyyy-MM")).format(month.getTime()));

        if(!dir.exists())
        {
            log.debug("getLogExistsForMonth: dir={} not exist", dir);
            return result;
        }

        // Day directories must end in a yyyy-MM-dd date of the requested month. The hour pattern
        // captures the day and the hour, and because find is used, any trailing text is allowed.
        Pattern patternDay = Pattern.compile(".*" + (new SimpleDateFormat("yyyy-MM")).format(month) + "-\\d{2}");
        Pattern patternHour = Pattern.compile(".*" + (new SimpleDateFormat("yyyy-MM")).format(month) + "-(\\d{2})[-|\\.](\\d{2})\\.*");

        for (File dayDir : dir.listFiles()) {
            List<String> result1 = new ArrayList<String>();
            try
            {
                if(   dayDir.exists()
                   && dayDir.isDirectory()
                   && patternDay.matcher(dayDir.getName()).matches() )
                {
                    for (String fileName : dayDir.list())
                    {
                        Matcher m = patternHour.matcher(fileName);
                        if(   !fileName.startsWith("tmp")
                           && !fileName.endsWith("data")
                           && (m = patternHour.matcher(fileName)).find())
                        {//log_2013-02-01-01.000.bgdl, log_2013-05-20.22.500.bgdl
                            int day = Integer.valueOf(m.group(1));
                            int hour = Integer.valueOf(m.group(2));

                            // Hours 0 to 23 fit within the int's 32 bits.
                            result[day - 1] |= 1 << hour;
                        }
                    }
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            Collections.sort(result1);
        }

        return result;
    }

    /**
     * Same as the other overload, with the directory read from the log.dir key.
     */
    @Deprecated
    public static final synchronized File getNextFileToWrite(ParameterMap setup, int sourceId, Calendar hour,
            int[] idRef)
    {
        return getNextFileToWrite(setup, "log.dir", sourceId, hour, idRef);
    }

    /**
     * Creates and returns the first unused file log_<yyyy-MM-dd-HH>.NNN.bgdl in the hour's
     * yyyy/yyyy-MM/yyyy-MM-dd directory and stores NNN in idRef[0]. With .000 and .001 present, it
     * creates .002 and sets idRef[0] to 2. The class-level lock keeps concurrent callers in this
     * JVM from picking the same number.
     */
    public static final synchronized File getNextFileToWrite(ParameterMap setup, String logDirParamName, int sourceId, Calendar hour,
            int[] idRef)
    {
        File result = null;
        Date hr = hour.getTime();

        DateFormat ndf = new SimpleDateFormat(directoryTemplate);
        String hs = (new SimpleDateFormat("yyyy-MM-dd-HH")).format(hr);

        StringBuilder path = new StringBuilder();
        path.append(setup.get(logDirParamName, null));
        path.append(File.separator + "source_");
        path.append(sourceId);
        path.append(File.separator);
        path.append(ndf.format(hr));

        File dir = new File(path.toString());
        DecimalFormat df = new DecimalFormat("000");

        try
        {
            // Missing parent directories are created before probing for a free name.
            dir.mkdirs();

            int i = 0;
            // Probing stops at the first free index or once the counter reaches 10000.
            while((result = new File(dir, "log_" + hs + "." + df.format(i) + ".bgdl")).exists() && i < 10000)
                i++;
            result.createNewFile();
            idRef[0] = i;

            if(log.isDebugEnabled())
                log.debug("Next log file: " + result.getAbsolutePath());
        }
        catch(Exception e)
        {
            // Failures are logged and reported through AlarmSender under the key
            // error.create.datalog.file instead of being thrown.
            log.error(e.getMessage(), e);

            String key = "error.create.datalog.file";
            String message = "Ошибка создания лога источника с кодом: " + sourceId + " за " + hs;

            AlarmSender.sendAlarm(key, 0L, "Ошибка создания лога", message, e);
        }

        return result;
    }
}
