/*
 * Extracts a value from a byte array using ordered pairs of regular expressions read from a
 * ParameterMap. Each entry may first match against the text Utils.bytesToString makes of the
 * bytes, then against the bytes, or the bytes behind that match, decoded as UTF-8; the first entry
 * that matches supplies the value, which a caller-given converter turns into a String, int or
 * long. newInstance builds the entries from prefixed keys through a shared pattern cache, and the
 * nested factory caches extractors per parameter map and prefix. Static helpers convert loosely
 * typed values to int or bytes.
 */
package ru.seltevo.common.io;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.ref.ConcurrentWeakHashMap;

public class BinaryValueExtractor
{
    /**
     * Compiled patterns shared by all extractors and keyed by regex text, so the same expression
     * in several entries is compiled once.
     */
    private static final ConcurrentWeakHashMap<String, Pattern> patternCache = new ConcurrentWeakHashMap<>();

    /**
     * At least one of the two patterns is non-null, since newEntry adds an entry only when one
     * compiled.
     */
    private static class Entry
    {
        private final Pattern hex;
        private final Pattern string;

        public Entry(Pattern hex, Pattern string)
        {
            this.hex = hex;
            this.string = string;
        }
    }

    private final Entry[] entries;

    private BinaryValueExtractor(Entry[] entries)
    {
        this.entries = entries;
    }

    /**
     * Tries entries in array order and returns the first converted match, or null when none
     * matches; both text forms of the bytes are built lazily, at most once per call, and reused by
     * later entries.
     */
    public <V> V extract(final byte[] bytes,
                         final Function<String, V> binaryConverter,
                         final Function<String, V> stringConverter)
    {
        String hex = null;
        String string = null;

        for (int i = 0; i < entries.length; i++)
        {
            Entry e = entries[i];

            String s;
            if (e.hex != null)
            {
                if (hex == null)
                    hex = Utils.bytesToString(bytes, false, null);
                s = hex;
                // The pattern .* means the whole text is used as is, with no matching.
                if (".*".equals(e.hex.pattern()))
                {
                }
                else
                {
                    Matcher m = e.hex.matcher(s);
                    // No hex-stage match skips to the next entry; this entry's string pattern is
                    // not tried.
                    if (!m.find())
                        continue;
                    // A capturing group narrows the result to group 1, e.g. id=(\d+) on id=42
                    // gives 42; without groups the whole match is used.
                    if (m.groupCount() > 0)
                        s = m.group(1);
                    else
                        s = m.group();
                }
            }
            else
            {
                s = null;
            }

            if (e.string != null)
            {
                // Without a hex stage the raw bytes are decoded as UTF-8; after one, the matched
                // text is turned back into bytes with Utils.stringToBytes and those are decoded.
                if (s == null)
                {
                    if (string == null)
                        string = new String(bytes, StandardCharsets.UTF_8);
                    s = string;
                }
                else
                {
                    final byte[] bytes2 = Utils.stringToBytes(s, null);
                    s = new String(bytes2, StandardCharsets.UTF_8);
                }
                if (".*".equals(e.string.pattern()))
                {
                    return stringConverter.apply(s);
                }
                else
                {
                    Matcher m = e.string.matcher(s);
                    // If the string pattern finds nothing, the loop goes on to the next entry.
                    if (m.find())
                    {
                        if (m.groupCount() > 0)
                            s = m.group(1);
                        else
                            s = m.group();
                        return stringConverter.apply(s);
                    }
                }
            }
            else
            {
                // Hex-only entry: the matched hex-stage text goes straight to binaryConverter.
                assert s != null;
                if (s != null)
                {
                    return binaryConverter.apply(s);
                }
            }
        }

        return null;
    }

    /**
     * A hex-only entry returns the hex-stage text itself; def is used only when no entry matches.
     */
    public String extractString(byte[] bytes, final String def)
    {
        String result = extract(bytes, b -> b, s -> s);
        if (result != null)
            return result;
        return def;
    }

    public int extractInt(byte[] bytes, final int def)
    {
        // The string path passes -1 as the fallback to Utils.parseInt, separate from def; def
        // applies only when no entry matches.
        Integer result = extract(bytes, this::parseInt, s -> Utils.parseInt(s, -1));
        if (result != null)
            return result;
        return def;
    }

    /**
     * Turns the hex-stage text back into bytes and reads them as an int through Utils.bytesToInt.
     */
    private int parseInt(String bytes)
    {
        return Utils.bytesToInt(Utils.stringToBytes(bytes, null));
    }

    public long extractLong(byte[] bytes, final long def)
    {
        Long result = extract(bytes, this::parseLong, s -> Utils.parseLong(s, -1L));
        if (result != null)
            return result;
        return def;
    }

    private long parseLong(String bytes)
    {
        return Utils.bytesToLong(Utils.stringToBytes(bytes, null));
    }

    /**
     * Reads an unindexed entry from prefix+hex and prefix+string, e.g. with prefix x. the keys
     * x.hex and x.string, then one entry per index from params.subIndexed; returns null when no
     * pattern compiled.
     */
    public static BinaryValueExtractor newInstance(final ParameterMap params, final String prefix)
    {
        List<Entry> list = new ArrayList<>();
        String hex = params.get(prefix + "hex", null);
        String string = params.get(prefix + "string", null);
        if (hex != null || string != null)
        {
            newEntry(list, prefix, null, hex, string);
        }

        // Indexed entries are read only when index 1 has a key, and they follow the unindexed
        // entry in the list.
        if (params.get(prefix + "1.hex", null) != null || params.get(prefix + "1.string", null) != null)
        {
            for (Map.Entry<Integer, ParameterMap> e : params.subIndexed(prefix).entrySet())
            {
                ParameterMap p = e.getValue();
                String entryHex = p.get("hex", null);
                String entryString = p.get("string", null);

                newEntry(list, prefix, e.getKey(), entryHex, entryString);
            }
        }

        if (list.size() > 0)
            return new BinaryValueExtractor(list.toArray(new Entry[list.size()]));

        return null;
    }

    /**
     * An invalid regex is logged and leaves that side null, so an entry with a bad hex pattern but
     * a good string pattern still works as a string-only entry; matching is case-insensitive.
     */
    private static void newEntry(final List<Entry> list, final String prefix, final Object key, final String hex, final String string)
    {
        Pattern hexPattern = null;
        Pattern stringPattern = null;

        if (hex != null)
        {
            try
            {
                hexPattern = patternCache.computeIfAbsent(hex, k -> Pattern.compile(hex, Pattern.CASE_INSENSITIVE));
            }
            catch (Exception ex)
            {
                BGLogger.error("Error parsing regex: " + hex + " on entry " + prefix + (key != null ? " " + key : "") +
                    ".hex. " + ex.getMessage(), ex);
            }
        }
        if (string != null)
        {
            try
            {
                stringPattern = patternCache.computeIfAbsent(string, k -> Pattern.compile(string, Pattern.CASE_INSENSITIVE));
            }
            catch (Exception ex)
            {
                BGLogger.error("Error parsing regex: " + string + " on entry " + prefix + (key != null ? " " + key : "") +
                    ".string. " + ex.getMessage(), ex);
            }
        }

        if (hexPattern != null || stringPattern != null)
            list.add(new Entry(hexPattern, stringPattern));
    }

    /**
     * Caches extractors per parameter map and then per prefix, so later lookups with the same map
     * and prefix reuse the first result.
     */
    public static class BinaryValueExtractorFactory
    {
        /**
         * Stored for a prefix with no usable entries so that this outcome is cached too;
         * getExtractor turns it back into null.
         */
        private static final BinaryValueExtractor EMPTY = new BinaryValueExtractor(new Entry[0]);

        private final ConcurrentWeakHashMap<ParameterMap, ConcurrentWeakHashMap<String, BinaryValueExtractor>> cache =
            new ConcurrentWeakHashMap<>();

        public BinaryValueExtractor getExtractor(final ParameterMap params, final String prefix)
        {
            final BinaryValueExtractor result = cache.computeIfAbsent(params, k -> new ConcurrentWeakHashMap<>(8))
                .computeIfAbsent(prefix, k -> {
                    final BinaryValueExtractor n = BinaryValueExtractor.newInstance(params, prefix);
                    return n != null ? n : EMPTY;
                });
            return result != EMPTY ? result : null;
        }
    }

    /**
     * null and unsupported types give def; Long keeps its low 32 bits, e.g. 4294967301L (2^32 + 5)
     * becomes 5 and 4294967295L becomes -1; byte arrays and buffers go through Utils.bytesToInt
     * over their full length.
     */
    public static int convertToInt(final Object value, final int def)
    {
        if (value == null)
        {
            return def;
        }
        if (value instanceof Integer)
        {
            return ((Integer)value).intValue();
        }
        else if (value instanceof Long)
        {
            return (int)(((Long)value).longValue() & 0xFFFFFFFFL);
        }
        else if (value instanceof String)
        {
            return Utils.parseInt((String)value, def);
        }
        else if (value instanceof byte[])
        {
            byte[] data = (byte[])value;
            return Utils.bytesToInt(data, 0, data.length);
        }
        else if (value instanceof ByteBuffer)
        {
            byte[] data = Utils.byteBufferAsArray((ByteBuffer)value);
            return Utils.bytesToInt(data, 0, data.length);
        }
        else
        {
            return def;
        }
    }

    /**
     * A byte[] is returned as the same array, not a copy; a ByteBuffer or a String is converted
     * through Utils, and null or any other type gives null.
     */
    public static byte[] convertToBytes(final Object data)
    {
        if (data == null)
            return null;

        if (data instanceof byte[])
            return (byte[])data;
        else if (data instanceof ByteBuffer)
        {
            return Utils.byteBufferAsArray((ByteBuffer)data);
        }
        else if (data instanceof String)
        {
            return Utils.stringToBytes((String)data, null);
        }
        else
        {
            return null;
        }
    }
}
