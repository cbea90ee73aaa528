/*
 * Decodes Cisco HSL NAT records from NetFlow v9 data and keeps only those that match the
 * translated source address and port filters. It then pairs each assign with its unassign to form
 * one session interval. process decodes a record and adds it to a sorter, and only flush turns the
 * buffered records into output. flush matches assigns with unassigns and passes each interval,
 * paired or open-ended, to the abstract process overload; close closes the sorter.
 * ExportCiscoNatLogProcessor implements that overload: it filters intervals by a time range and
 * writes tab-separated rows under a header written in its constructor.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;
import ru.seltevo.common.inet.IpAddress;

abstract class CiscoHslNatLogProcessor
    implements Netflow9Processor, AutoCloseable, Flushable
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Orders records by the event time stored in millis, ascending; equal times compare as 0.
     */
    private static final Comparator<NatLogHsl> COMPARATOR = new Comparator<NatLogHsl>()
    {
        @Override
        public int compare(final NatLogHsl o1, final NatLogHsl o2)
        {
            return o1.millis < o2.millis ? -1 : o1.millis == o2.millis ? 0 : 1;
        }
    };

    /**
     * Holds decoded records between flushes; flush reads and clears it, and close closes it.
     */
    private final NatLogHslSort sortedLog = new NatLogHslSort(COMPARATOR, 500_000);

    /**
     * Translated source address a record must carry; null disables the address filter.
     */
    private final byte[] extAddress;
    /**
     * Allowed translated source ports, or null when the constructor got a null or empty set, in
     * which case any port passes.
     */
    private final int[] extPorts;

    /**
     * For example, ports {80, 443} become an int array of two for the linear scan in process, in
     * the set's iteration order.
     */
    public CiscoHslNatLogProcessor(byte[] extAddress, Set<Integer> extPorts)
    {
        this.extAddress = extAddress;
        if(extPorts != null && extPorts.size() != 0)
        {
            this.extPorts = new int[extPorts.size()];
            int pos = 0;
            for(Integer port : extPorts)
            {
                this.extPorts[pos++] = port;
            }
        }
        else
        {
            this.extPorts = null;
        }
    }

    @Override
    public void process(final ByteBuffer readBuffer, final int offset, long millis, final NetFlow9Template template)
        throws Exception
    {
        // Records from templates without HSL NAT fields are ignored.
        if(!template.hslNatLog)
        {
            return;
        }

        // Keeps the caller's time, because millis may be replaced below by the record's own
        // timestamp.
        final long millis2 = millis;

        byte[] srcAddress = null;
        byte[] t_srcAddress = null;
        byte[] dstAddress = null;
        byte[] t_dstAddress = null;

        int srcPort = 0;
        int t_srcPort = 0;
        int dstPort = 0;
        int t_dstPort = 0;

        int vrfId = 0;

        byte protocol = 0;

        // A record whose event byte would lie past the buffer limit is dropped.
        int pos = offset + template.hslNatLogFieldEvent.offset;
        if(pos >= readBuffer.limit())
        {
            return;
        }

        // 0 - ничего
        // 1 - assign
        // 2 - unassign
        byte event = readBuffer.get(pos);
        if(event == 0)
        {
            return;
        }
        // Any nonzero event other than 1, such as 2, counts as an unassign.
        boolean add = event == 1;

        if(template.hslNatLogFieldTranslatedSourceIpv4Addr.init)
        {
            // Reading byte arrays moves readBuffer's position, while the scalar fields use
            // absolute gets that leave it unchanged.
            readBuffer.position(offset + template.hslNatLogFieldTranslatedSourceIpv4Addr.offset);
            t_srcAddress = new byte[template.hslNatLogFieldTranslatedSourceIpv4Addr.length];
            readBuffer.get(t_srcAddress);
        }

        // The address filter runs before the remaining fields are decoded, so rejected records
        // skip that work.
        if(extAddress != null && !IpAddress.equals(extAddress, t_srcAddress))
        {
            return;
        }

        if(template.hslNatLogFieldTranslatedSourcePort.init)
        {
            // Masking makes the port unsigned: a raw short of -15536 gives 50000.
            t_srcPort = readBuffer.getShort(offset + template.hslNatLogFieldTranslatedSourcePort.offset) & 0xFFFF;
        }

        // With a port filter set, the translated source port must be in extPorts; for example,
        // 50000 fails against {80, 443}.
        if(extPorts != null)
        {
            boolean find = false;
            int size = extPorts.length;
            for(int i = 0; i < size; i++)
            {
                if(extPorts[i] == t_srcPort)
                {
                    find = true;
                    break;
                }
            }

            if(!find)
            {
                return;
            }
        }

        if(template.ip4SrcAddressItem.init)
        {
            readBuffer.position(offset + template.ip4SrcAddressItem.offset);
            srcAddress = new byte[template.ip4SrcAddressItem.length];
            readBuffer.get(srcAddress);
        }

        if(template.l4SrcPortItem.init)
        {
            srcPort = readBuffer.getShort(offset + template.l4SrcPortItem.offset) & 0xFFFF;
        }

        // When present, the record's timestamp replaces the caller's time and becomes the sort and
        // pairing time.
        if(template.hslNatLogFieldTimestamp.init)
        {
            millis = readBuffer.getLong(offset + template.hslNatLogFieldTimestamp.offset);
        }

        if(template.hslNatLogFieldVrfId.init)
        {
            vrfId = readBuffer.getInt(offset + template.hslNatLogFieldVrfId.offset);
        }

        if(template.protocolItem.init)
        {
            protocol = readBuffer.get(offset + template.protocolItem.offset);
        }

        // The destination arrays are always allocated, so a template without these fields yields
        // zero-filled addresses rather than null.
        dstAddress = new byte[template.ip4DstAddressItem.length];
        if(template.ip4DstAddressItem.init)
        {
            readBuffer.position(offset + template.ip4DstAddressItem.offset);
            readBuffer.get(dstAddress);
        }

        if(template.l4DstPortItem.init)
        {
            dstPort = readBuffer.getShort(offset + template.l4DstPortItem.offset) & 0xFFFF;
        }

        t_dstAddress = new byte[template.hslNatLogFieldTranslatedDestinationIPv4Addr.length];
        if(template.hslNatLogFieldTranslatedDestinationIPv4Addr.init)
        {
            readBuffer.position(offset + template.hslNatLogFieldTranslatedDestinationIPv4Addr.offset);
            readBuffer.get(t_dstAddress);
        }

        if(template.hslNatLogFieldTranslatedDestinationPort.init)
        {
            t_dstPort = readBuffer.getShort(offset + template.hslNatLogFieldTranslatedDestinationPort.offset) & 0xFFFF;
        }

        // Only the source addresses can still be null here; such records are logged at trace level
        // and never buffered.
        if(srcAddress == null || t_srcAddress == null)
        {
            if(logger.isTraceEnabled())
            {
                logger.trace("Unknown HSL record with empty ext or int address (template " + template.templateId + ")");
            }
        }
        else
        {
            NatLogHsl natLogHSL = new NatLogHsl(srcAddress, srcPort, t_srcAddress, t_srcPort, dstAddress, dstPort, t_dstAddress, t_dstPort, vrfId, protocol, millis, millis2, add);
            sortedLog.add(natLogHSL);
        }
    }

    @Override
    public void close()
    {
        sortedLog.close();
    }

    /**
     * Pairs each unassign with a pending equal assign. For example, an assign at 1000 followed by
     * an unassign at 5000 yields process(assign, 1000, 5000, …).
     */
    @Override
    public void flush()
        throws IOException
    {
        // Both maps key on NatLogHsl's own equality. A second equal entry put before any match
        // replaces the first, which is then never emitted.
        Map<NatLogHsl, NatLogHsl> addsMap = new HashMap<NatLogHsl, NatLogHsl>();
        Map<NatLogHsl, NatLogHsl> deletesMap = new HashMap<NatLogHsl, NatLogHsl>();

        // The pairing relies on records arriving in the millis order that COMPARATOR defines.
        for(NatLogHsl natLogHSL : sortedLog)
        {
            if(natLogHSL.add)
            {
                NatLogHsl deletes = deletesMap.remove(natLogHSL);
                if(deletes == null)
                {
                    addsMap.put(natLogHSL, natLogHSL);
                }
                else
                {
                    // An unassign seen earlier in time than the assign belongs to an earlier
                    // session, so it is emitted unpaired and the assign waits for its own unassign.
                    process(deletes, 0, deletes.millis, 0, deletes.millis2);
                    addsMap.put(natLogHSL, natLogHSL);
                }
            }
            else
            {
                NatLogHsl adds = addsMap.remove(natLogHSL);
                if(adds == null)
                {
                    deletesMap.put(natLogHSL, natLogHSL);
                }
                else
                {
                    // A matched pair is emitted with the assign record, so its add flag is true.
                    process(adds, adds.millis, natLogHSL.millis, adds.millis2, natLogHSL.millis2);
                }
            }
        }

        // The sorter is emptied before the leftovers are emitted, so it is already clear even if a
        // process call below throws.
        sortedLog.clear();

        // Unassigns that never matched are emitted with a from time of 0; for example, an unassign
        // at 3000 gives (0, 3000).
        for(NatLogHsl natLogHSL : deletesMap.values())
        {
            process(natLogHSL, 0, natLogHSL.millis, 0, natLogHSL.millis2);
        }

        deletesMap.clear();

        // Assigns still open are emitted with a to time of 0; for example, an assign at 1000 gives
        // (1000, 0).
        for(NatLogHsl natLogHSL : addsMap.values())
        {
            process(natLogHSL, natLogHSL.millis, 0, natLogHSL.millis2, 0);
        }

        addsMap.clear();
    }

    /**
     * Receives one interval per call. A bound of 0 marks an end not seen in this flush, and the
     * millis2 pair carries the caller-supplied times for the same two ends.
     */
    protected abstract void process(NatLogHsl natLogHSL, long millisFrom, long millisTo, long millis2From, long millis2To)
        throws IOException;

    /**
     * Writes one tab-separated line per interval to writer, limited to the time range, address and
     * ports taken from NatLogExportParameters.
     */
    public static class ExportCiscoNatLogProcessor
        extends CiscoHslNatLogProcessor
    {
        final long timeFromMillis;
        final long timeToMillis;

        final Date utilDate = new Date();

        final Writer writer;
        final DateFormat format;

        /**
         * The header's thirteen columns follow the order in which processFilter writes each row,
         * so the two must change together.
         */
        public ExportCiscoNatLogProcessor(NatLogExportParameters exportParameters, final Writer writer, final DateFormat format)
            throws IOException
        {
            super(exportParameters.address, exportParameters.ports);

            this.timeFromMillis = exportParameters.timeFromMillis;
            this.timeToMillis = exportParameters.timeToMillis;
            this.writer = writer;
            this.format = format;

            // header
            writer.write("Source IP\t");
            writer.write("Translated source IP\t");
            writer.write("Destination IP\t");
            writer.write("Translated destination IP\t");

            writer.write("Original source port\t");
            writer.write("Translated source port\t");
            writer.write("Original destination port\t");
            writer.write("Translated destination port\t");

            writer.write("Virtual routing and forwarding (VFR) ID\t");
            writer.write("Protocol\t");
            writer.write("Event\t");
            writer.write("Unix timestamp (assign)\t");
            writer.write("Unix timestamp (unassign)\n");
        }

        /**
         * With timeFromMillis 2000 and timeToMillis 4000: (1000, 5000) is kept, (0, 1500) is
         * dropped because it ends before 2000, and (4500, 0) is dropped because it starts after
         * 4000.
         */
        @Override
        protected void process(NatLogHsl natLogHSL, long millisFrom, long millisTo, long millis2From, long millis2To)
            throws IOException
        {
            // Zero bounds mean no limit; an interval is kept if it overlaps [timeFromMillis,
            // timeToMillis]. An open end of 0 is not compared against the from bound, so
            // unpaired assigns are kept when timeFromMillis is set.
            if((timeFromMillis != 0 && millisTo != 0 && timeFromMillis > millisTo) || (timeToMillis != 0 && timeToMillis < millisFrom))
            {
                return;
            }

            processFilter(millisFrom, millisTo, natLogHSL.srcAddress, natLogHSL.t_srcAddress, natLogHSL.dstAddress, natLogHSL.t_dstAddress, natLogHSL.srcPort, natLogHSL.t_srcPort,
                natLogHSL.dstPort, natLogHSL.t_dstPort, natLogHSL.vrfId, natLogHSL.protocol, natLogHSL.add);
        }

        protected void processFilter(long assingMillis, long unassignMillis, byte[] srcAddress, byte[] t_srcAddress, byte[] dstAddress, byte[] t_dstAddress, int srcPort, int t_srcPort,
            int dstPort, int t_dstPort, int vrfId, byte protocol, boolean event)
            throws IOException
        {
            writer.write(IpAddress.toString(srcAddress));
            writer.write('\t');

            writer.write(IpAddress.toString(t_srcAddress));
            writer.write('\t');

            writer.write(IpAddress.toString(dstAddress));
            writer.write('\t');
            writer.write(IpAddress.toString(t_dstAddress));
            writer.write('\t');

            writer.write(String.valueOf(srcPort));
            writer.write('\t');
            writer.write(String.valueOf(t_srcPort));
            writer.write('\t');
            writer.write(String.valueOf(dstPort));
            writer.write('\t');
            writer.write(String.valueOf(t_dstPort));
            writer.write('\t');

            // Prints the VRF id as an unsigned 32-bit value, so -1 appears as 4294967295.
            writer.write(String.valueOf(vrfId & 0xffFFffFFL));
            writer.write('\t');
            writer.write(String.valueOf(protocol));
            writer.write('\t');
            // The event column is 1 for a pair or an open assign, and 2 for an unassign emitted
            // without its assign.
            writer.write(event ? "1" : "2");
            writer.write('\t');

            // With a format, an open end (0) leaves its cell empty; without one, raw millis are
            // written, including 0.
            if(format != null)
            {
                if(assingMillis != 0)
                {
                    utilDate.setTime(assingMillis);
                    writer.write(format.format(utilDate));
                }
                writer.write('\t');
                if(unassignMillis != 0)
                {
                    utilDate.setTime(unassignMillis);
                    writer.write(format.format(utilDate));
                }
            }
            else
            {
                writer.write(String.valueOf(assingMillis));
                writer.write('\t');
                writer.write(String.valueOf(unassignMillis));
            }
            writer.write('\n');
        }
    }
}
