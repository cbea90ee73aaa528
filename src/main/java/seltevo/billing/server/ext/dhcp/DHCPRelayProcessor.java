/*
 * Answers DHCP requests that arrive through relay agents by choosing each client's address from
 * the relay gate and the port carried in option 82, then building offers, acknowledgements and
 * refusals with options taken from gate, parent-gate and per-network settings. Gates and their
 * port-to-address tables are held in memory and filled by XML admin commands, which CommandHandler
 * parses element by element. init restores the same tables from a saved XML file, and a timer task
 * writes them back on a fixed period. Lookups by relay address and by gate id read volatile maps
 * that setGate replaces whole instead of editing them in place.
 */
package seltevo.billing.server.ext.dhcp;

import seltevo.billing.common.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.bootstrap.Shutdown;

/**
 * Reads the shared occupiedIPs table and occupiedIPQueue, and the inherited setup and
 * serverIdentifier, all from the DHCPProcessor base class.
 */
public class DHCPRelayProcessor extends DHCPProcessor {
    /**
     * Kept for the uptime line in the status admin command.
     */
    private final Date startTime;

    public DHCPRelayProcessor(final DHCPSetup setup, final DatagramChannel channel) {
        super(setup, channel);
        startTime = new Date();

        getLogger().info("Starting BGDhcpIPN (BGBilling DHCP server/gate for IPN)...");

    }

    /**
     * A relay gate, found by its id or by the relay address that requests carry in giaddr. When it
     * is built from a gates element, parent and children link it into a tree, and setGateParams
     * walks that tree to fill in missing values from ancestors.
     */
    protected static class DHCPGate extends DHCPOptionSet {
        private String id;
        private DHCPIpAddress address;

        /**
         * Maps port number to the client IP bytes. Admin commands write it while processRequest
         * reads it, which is why it is a concurrent map.
         */
        protected ConcurrentHashMap<Integer, byte[]> clientIpMap = new ConcurrentHashMap<Integer, byte[]>();

        /**
         * Maps port number to an inner map from MAC string to IP bytes. Only the outer map is
         * concurrent; each inner map is a plain HashMap.
         */
        protected ConcurrentHashMap<Integer, Map<String, byte[]>> clientPortMacIpMap = new ConcurrentHashMap<Integer, Map<String, byte[]>>();

        protected DHCPGate parent;
        protected List<DHCPGate> children;
    }

    /**
     * Holds raw string parameters together with the encoded option values that updateOption or
     * updateGates derive from them.
     */
    protected static class DHCPOptionSet {
        protected byte[] ipAddressLeaseTime;
        /**
         * The lease time in milliseconds, used to compute the expiry time of occupied addresses.
         * ipAddressLeaseTime holds the same lease in seconds, encoded for option 51.
         */
        protected long ipAddressLeaseTimeLong;

        protected byte[] subnetMask;
        protected byte[] domainNameServer;
        protected byte[] router;
        protected byte[] domainName;
        protected byte[] timeOffset;

        protected Map<String, String> parameters = new HashMap<String, String>();

        /**
         * Extra options built from dhcp.option.N parameters. setOptions sends one only when the
         * client's request list asks for its code.
         */
        protected DHCPPacket.DHCPOption[] options;

        protected String getParam(String name, String def) {
            String result = parameters.get(name);
            return result != null ? result : def;
        }

        /**
         * Adds the other set's parameters to this one. A key present in both takes the other set's
         * value, and keys found only here are kept.
         */
        public void copyParams(DHCPOptionSet gate) {
            for (Map.Entry<String, String> entry : gate.parameters.entrySet()) {
                parameters.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Both gate maps are never changed after they are published: setGate builds a new map and
     * assigns it, so a reader sees either the old map or the new one, never one half-updated.
     */
    protected volatile Map<DHCPIpAddress, DHCPGate> gateIpMap = new HashMap<DHCPIpAddress, DHCPGate>();
    protected volatile Map<String, DHCPGate> gateIdMap = new HashMap<String, DHCPGate>();
  
    /**
     * The code of the option 82 sub-option that carries the port, and the index of the port byte
     * within its value; init sets both from setup.
     */
    protected byte option_82 = 0;
    protected int position_82 = 0;

    /**
     * Per-network option sets from the net.N.* settings. Entry N-1 holds the parameters for index
     * N.
     */
    List<DHCPOptionSet> netOptions = new ArrayList<DHCPOptionSet>();

    private final TimerTask saveTask = new TimerTask() {
        // synchronized because the timer and the shutdown hook hold the same task, so two runs
        // never write the file at once. The configured save path is used as a plain prefix and so
        // must end with its own separator. The data goes first to dhcp.data.new, then the current
        // file is renamed to dhcp.data.old, and only then does the new file take the main name. A
        // failure part way through is printed and leaves the earlier file as it was.
        @Override
        public synchronized void run() {
            try {
                File newFile = new File(setup.get("dhcp.data.save.path", "") + "dhcp.data.new");
                XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8");
                XMLStreamWriter xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(writer);

                xmlStreamWriter.writeStartDocument("utf-8", "1.0");
                xmlStreamWriter.writeStartElement("sync");
                // Writes every gate with its parameters before any port entry. When the file is
                // loaded, setGatePortIp and setGatePortMac drop entries whose gate is not yet
                // registered, so this order matters.
                for (DHCPGate gate : gateIdMap.values()) {
                    xmlStreamWriter.writeStartElement("gate");
                    xmlStreamWriter.writeAttribute("id", gate.id);
                    xmlStreamWriter.writeAttribute("host", convertIPToString(gate.address.address));
                    for (Map.Entry<String, String> e : gate.parameters.entrySet()) {
                        xmlStreamWriter.writeStartElement("param");
                        xmlStreamWriter.writeAttribute("id", e.getKey());
                        xmlStreamWriter.writeAttribute("value", e.getValue());
                        xmlStreamWriter.writeEndElement();
                    }
                    xmlStreamWriter.writeEndElement();
                }
                // Writes port and portMac entries as depth-1 elements, the same form the port and
                // portMac admin commands take, so loading the file replays those commands.
                for (DHCPGate gate : gateIdMap.values()) {
                    for (Map.Entry<Integer, byte[]> e : gate.clientIpMap.entrySet()) {
                        xmlStreamWriter.writeStartElement("port");
                        xmlStreamWriter.writeAttribute("gateId", gate.id);
                        xmlStreamWriter.writeAttribute("id", String.valueOf(e.getKey()));
                        xmlStreamWriter.writeAttribute("ip", convertIPToString_x16(e.getValue()));
                        xmlStreamWriter.writeEndElement();
                    }
                    for (Map.Entry<Integer, Map<String, byte[]>> e : gate.clientPortMacIpMap.entrySet()) {
                        Map<String, byte[]> map = e.getValue();
                        for (Map.Entry<String, byte[]> e2 : map.entrySet()) {
                            xmlStreamWriter.writeStartElement("portMac");
                            xmlStreamWriter.writeAttribute("gateId", gate.id);
                            xmlStreamWriter.writeAttribute("id", String.valueOf(e.getKey()));
                            xmlStreamWriter.writeAttribute("ip", convertIPToString_x16(e2.getValue()));
                            xmlStreamWriter.writeAttribute("mac", e2.getKey());
                            xmlStreamWriter.writeEndElement();
                        }
                    }

                }
                xmlStreamWriter.writeEndElement();
                xmlStreamWriter.writeEndDocument();
                xmlStreamWriter.flush();
                // The writer close below is still needed to flush and release the file before the
                // renames.
                xmlStreamWriter.close();
                // XMLStreamWriter.close() does not close the underlying stream
                writer.close();

                File file = new File(setup.get("dhcp.data.save.path", "") + "dhcp.data");
                if (file.exists()) {
                    file.renameTo(new File(setup.get("dhcp.data.save.path", "") + "dhcp.data.old"));
                }
                newFile.renameTo(file);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both timings are read in seconds and turned into milliseconds; the default 3600 gives
     * 3,600,000 ms, an hourly save. The option 82 key settings must be read before any request is
     * handled. The save timer runs on a daemon thread. Saved data is loaded last through a
     * CommandHandler that has no socket and replies to System.out.
     */
    @Override
    public void init() {
        super.init();
        // Hands the save task to Shutdown as well as to the timer. run being synchronized keeps
        // the two callers apart.
        Shutdown.addShutdownHook(saveTask);

        long delay = setup.getInt("dhcp.data.save.delay", 3600) * 1000;
        long period = setup.getInt("dhcp.data.save.period", 3600) * 1000;

        loadNetConfig();
        option_82 = (byte)setup.getInt("dhcp.82.key.option.code", AGENT_CIRCUIT_ID);
        position_82 = setup.getInt("dhcp.82.key.position", 5);
        
        getLogger().info("option_82=" + option_82);
        getLogger().info("position_82=" + position_82);
        getLogger().info("dhcp.data.save.delay=" + delay);
        getLogger().info("dhcp.data.save.period=" + period);

        new Timer("saveDHCPDataThread", true).scheduleAtFixedRate(saveTask, delay, period);
        try {
            File file = new File(setup.get("dhcp.data.save.path", "") + "dhcp.data");
            if (file.exists()) {
                getLogger().info("Load data from file.");
                // Parses the saved file like an admin command: the sync root is neither stop nor
                // status, so the reply is just "ok", and each gate, port and portMac child is
                // applied as it is read.
                XMLUtils.parseDocument(new InputSource(new FileInputStream(file)), new CommandHandler(System.out, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Splits each key, such as "2.bits", at its first dot into a 1-based index and a parameter
     * name. The list grows with empty sets until it reaches the index, so "2.bits" on an empty
     * list adds two sets and stores "bits" in the second one. Each key is expected to start with a
     * number and contain a dot.
     */
    private void loadNetConfig() {
        ParameterMap values = setup.sub("net.");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String longKey = entry.getKey();
            String key = longKey.substring(0, longKey.indexOf("."));
            Integer idx = Integer.valueOf(key);
            if (netOptions.size() < idx) {
                for (int i = netOptions.size(); i < idx; i++) {
                    DHCPOptionSet set = new DHCPOptionSet();
                    netOptions.add(set);
                }
            }
            DHCPOptionSet set = netOptions.get(idx - 1);
            String suffix = longKey.substring(longKey.indexOf(".") + 1);
            set.parameters.put(suffix, entry.getValue());
        }
    }

    /**
     * Handles only boot requests (op 1). Without relay agent information, only a renewal is
     * answered. With it, DISCOVER gets an OFFER, and REQUEST gets an ACK, or a NAK if the
     * requested address differs from the one assigned to the port. When the gate or the address is
     * unknown, nothing is sent.
     */
    @Override
    public void processRequest(InetSocketAddress requestAddress, DHCPPacket request) {
        byte messageType = request.messageType;
        DHCPPacket.DHCPSubOption agentInformation = request.optionAgentInformation;
        getLogger().debug("processing request");

        if (request.op == 1) {
            getLogger().debug("OP_BOOT_REQUEST");
            if (agentInformation == null) {
                getLogger().debug("agent information is not found");
                // option 50: requested IP address, option 54: server identifier
                DHCPPacket.DHCPOption requestedIP = request.getOption((byte) 50);
                DHCPPacket.DHCPOption serverIdentifier = request.getOption((byte) 54);
                getLogger().debug("trying to renew ip");
                // Message type 3 with no requested address, no server identifier and a filled
                // ciaddr is how a client renews an address it already holds. The client is looked
                // up by that address in occupiedIPs; renewingIP returns false for an unknown
                // client, and then no reply is sent.
                if ((messageType == 3) && (requestedIP == null) && (serverIdentifier == null)
                        && !notFilled(request.ciaddr)) {
                    DHCPPacket response = request.createResponse();
                    DHCPIpAddress ip = new DHCPIpAddress(request.ciaddr);
                    response.setOption((byte) 54, this.serverIdentifier);

                    if (renewingIP(ip, request, response, occupiedIPs.get(ip))) {
                        sendResponse(request, response);
                    }
                }
            } else {
                getLogger().debug("Agent information found!");
                if ((messageType == 3) || (messageType == 1)) {
                    getLogger().debug("DHCP_REQUEST or DHCP_DISCOVER");
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("request.giaddr = {}", IPUtils.convertIpToString(new DHCPIpAddress(request.giaddr).addressInt));
                    }

                    DHCPPacket response = request.createResponse();
                    // The gate is picked by the relay agent's address (giaddr), so an unregistered
                    // relay gets no reply at all.
                    DHCPGate gate = gateIpMap.get(new DHCPIpAddress(request.giaddr));
                    if (gate != null) {
                        getLogger().debug("gateId = {}", gate.id);
                        DHCPClientIdentifier client = getDHCPClientIdentifier(request);
                        // The address comes from the gate's port table, keyed by the option 82
                        // port byte, not from any free pool.
                        DHCPIpAddress ip = getIpAddress(gate, request, client);
                        if (ip != null) {
                            if (getLogger().isDebugEnabled()) {
                                getLogger().debug("ip = {}", IPUtils.convertIpToString(ip.addressInt));
                            }

                            response.setOption((byte) 54, this.serverIdentifier);
                            switch (messageType) {
                                case 1:
                                    getLogger().debug("DHCP_DISCOVER");
                                    response.messageType = 2;
                                    offerIP(gate, ip, request, response, client);
                                    break;
                                case 3:
                                    getLogger().debug("DHCP_REQUEST");
                                    DHCPPacket.DHCPOption requestedIP = request.getOption((byte) 50);
                                    // When the client asks for an address other than the one its
                                    // port owns, a NAK (type 6) is sent with the broadcast flag
                                    // set, so it reaches a client that has no usable address.
                                    if (requestedIP != null && !Arrays.equals(requestedIP.value, ip.address)) {
                                        getLogger().info("requestedIP=" + IPUtils.convertIpToString(new DHCPIpAddress(requestedIP.value).addressInt));
                                        response.messageType = 6;
                                        response.flags = FLAG_BROADCAST;
                                    } else {
                                        getLogger().debug("DHCP_ACK");
                                        // ACK (type 5) is the only branch that records the gate id
                                        // on the client, which renewals later use to find the
                                        // gate.
                                        response.messageType = 5;
                                        occupyIP(gate, ip, request, response, client);
                                    }
                                    break;

                                default:
                                    return;
                            }
                            // Only DISCOVER and REQUEST get this far; the default branch returns
                            // before anything is sent.
                            sendResponse(request, response);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns null when the sub-option is absent or too short, or the port has no address.
     * Example: with position_82 = 5 and a value of {0,4,0,1,0,7}, the port is 7, and the address
     * is whatever clientIpMap holds for 7 on that gate.
     */
    protected DHCPIpAddress getIpAddress(final DHCPGate gate, final DHCPPacket request, final DHCPClientIdentifier client) {
        if (request.optionAgentInformation == null || request.optionAgentInformation.getSubOption(option_82) == null) {
            getLogger().debug("sub-option " + option_82 + " is not found");
            return null;
        }
        byte[] value = request.optionAgentInformation.getSubOption(option_82).value;
        if (value == null || position_82 < 0 || position_82 >= value.length) {
            getLogger().debug("sub-option " + option_82 + " has no byte at position " + position_82);
            return null;
        }
        // Masking with 0xFF reads the byte as unsigned, giving ports 0 to 255 rather than negative
        // numbers.
        int port = value[position_82] & 0xFF;
        getLogger().debug("port=" + port);
        byte[] address = gate.clientIpMap.get(port);
        return address != null ? new DHCPIpAddress(address) : null;
    }

    /**
     * Builds a fresh option set for every response. The gate's raw parameters are copied, the
     * first matching network's parameters are laid over them, and updateOption encodes the result.
     * Shared gate fields are therefore never changed by a response.
     */
    protected void setOptions(DHCPGate gate, final DHCPPacket response, final DHCPIpAddress ip) {
        DHCPOptionSet options = new DHCPOptionSet();
        options.copyParams(gate);
        if (netOptions.size() > 0) {
            Long ipl = Utils.unsignedIntToLong(Utils.convertBytesToInt(ip.address));
            updateNetOption(ipl, options);
        }
        updateOption(options);
        // If the client sent no parameter request list, every standard option that has a value is
        // added. Otherwise the lease time is always added, and the other options only when the
        // client requested them.
        if (response.parameterRequestListOption == null) {
            if (options.ipAddressLeaseTime != null) response.setOption((byte) 51, options.ipAddressLeaseTime);
            if (options.subnetMask != null) response.setOption((byte) 1, options.subnetMask);
            if (options.domainNameServer != null) response.setOption((byte) 6, options.domainNameServer);
            if (options.router != null) response.setOption((byte) 3, options.router);
            if (options.domainName != null) response.setOption((byte) 15, options.domainName);
            if (options.timeOffset != null) response.setOption((byte) 2, options.timeOffset);
                        
        } else {
            if (options.ipAddressLeaseTime != null) response.setOption((byte) 51, options.ipAddressLeaseTime);

            for (int i = 0; i < response.parameterRequestListOption.length; i++) {
                switch (response.parameterRequestListOption[i]) {
                    case 1:
                        if (options.subnetMask != null) response.setOption((byte) 1, options.subnetMask);
                        break;
                    // The lease time was already set before the loop, so a request for 51 adds
                    // nothing more.
                    case 51:
                        break;
                    case 6:
                        if (options.domainNameServer != null) response.setOption((byte) 6, options.domainNameServer);
                        break;
                    case 3:
                        if (options.router != null) response.setOption((byte) 3, options.router);
                        break;
                    case 15:
                        if (options.domainName != null) response.setOption((byte) 15, options.domainName);
                        break;
                    case 2:
                        if (options.timeOffset != null) response.setOption((byte) 2, options.timeOffset);
                        break;
                    // Any other requested code is served from the dhcp.option.N options whose code
                    // matches; a code with no match adds nothing.
                    default:
                        for (int j = 0; j < options.options.length; j++) {
                            if (options.options[j].code == response.parameterRequestListOption[i]) {
                                response.setOption(options.options[j]);
                            }
                        }
                }
            }
        }
    }

    private void updateNetOption(long ip, DHCPOptionSet gate) {
        DHCPOptionSet result = null;
        for (DHCPOptionSet opt : netOptions) {
            long ipNet = IPUtils.convertStringIPtoLong(opt.getParam("ip", "0.0.0.0"), 0L);
            int bits = Utils.parseInt(opt.getParam("bits", "0"), 0);

            if (ipNet > 0 && bits > 0) {
                long mask = 0xFFFFFFFFL << (32 - bits);
                if ((ip & mask) == (ipNet & mask)) {
                    result = opt;
                    break;
                }
            }
        }

        if (result != null) {
            gate.copyParams(result);
        }
    }


    /**
     * Records a confirmed lease under the occupiedIPs lock so it cannot interleave with offers and
     * renewals. The expiry is the gate's own lease time in milliseconds added to the current time.
     */
    protected boolean occupyIP(DHCPGate gate, final DHCPIpAddress ip, final DHCPPacket request, final DHCPPacket response, final DHCPClientIdentifier client) {
        synchronized (occupiedIPs) {
            if (ip == null) {
                return false;
            }
            // Stores the gate id on the client, so a later renewal without option 82 can find the
            // gate through gateIdMap.
            client.gateId = gate.id;
            occupiedIPs.put(ip, client);

            OccupiedIP occupiedIP = new OccupiedIP(ip, gate.ipAddressLeaseTimeLong + System.currentTimeMillis(), request.xid);
            // Removes an equal queued entry, if one exists, before adding the new one, so the
            // address sits in the queue with its new expiry.
            occupiedIPQueue.remove(occupiedIP);
            occupiedIPQueue.offer(occupiedIP);
            response.yiaddr = ip.address;

            setOptions(gate, response, ip);

            return true;
        }
    }

    /**
     * Extends a lease for a client known only by its current address. The gate is found again
     * through the id stored by occupyIP; if that gate is no longer registered, the call returns
     * false and no reply is sent.
     */
    protected boolean renewingIP(final DHCPIpAddress ip, final DHCPPacket request, final DHCPPacket response, final DHCPClientIdentifier client) {
        synchronized (occupiedIPs) {
            if (ip == null || client == null) {
                return false;
            }
            DHCPGate gate = gateIdMap.get(client.gateId);
            if (gate != null) {
                occupiedIPs.put(ip, client);
                occupiedIPQueue.offer(new OccupiedIP(ip, gate.ipAddressLeaseTimeLong + System.currentTimeMillis(), request.xid));
                response.yiaddr = ip.address;

                setOptions(gate, response, ip);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reserves the address for the client at offer time, with an expiry of the gate's lease time
     * from now, and puts it in yiaddr. Unlike occupyIP, it does not store a gate id on the client.
     */
    protected boolean offerIP(DHCPGate gate, final DHCPIpAddress ip, final DHCPPacket request, final DHCPPacket response, final DHCPClientIdentifier client) {
        synchronized (occupiedIPs) {
            if (ip == null) {
                return false;
            }
            occupiedIPs.put(ip, client);
            occupiedIPQueue.offer(new OccupiedIP(ip, gate.ipAddressLeaseTimeLong + System.currentTimeMillis(), request.xid));
            response.yiaddr = ip.address;

            setOptions(gate, response, ip);
            return true;
        }

    }


    /**
     * Encodes the root gate's settings with defaults, then lets setGateParams fill the rest of the
     * tree from it. The root must be encoded first, because its children inherit from these
     * fields.
     */
    public synchronized void updateGates(DHCPGate root) {

        if (root != null) {
            // The lease parameter is in seconds and defaults to 43200. That value becomes
            // 43,200,000 ms for expiry arithmetic and the encoded bytes for option 51.
            int leaseTime = Utils.parseInt(root.getParam("dhcp.ipAddressLeaseTime", null), 43200);
            root.ipAddressLeaseTimeLong = leaseTime * 1000;
            root.ipAddressLeaseTime = Utils.convertIntToBytes(leaseTime);

            root.subnetMask = convertStringToIP4(root.getParam("dhcp.subnetMask", null));
            root.domainNameServer = convertStringToIP4List(root.getParam("dhcp.dns", null));
            root.router = convertStringToIP4List(root.getParam("dhcp.router", null));
            String domainName = root.getParam("dhcp.domain", null);
            if (domainName != null) {
                root.domainName = domainName.getBytes();
            }
            //option 02
            root.timeOffset = Utils.convertIntToBytes(Utils.parseInt(root.getParam("dhcp.timeOffset", null), 0));

            setGateParams(root);
        } else {
            getLogger().warn("Null DHCPGate for update!");
        }
    }

    /**
     * Does the same encoding as updateGates for a single set, with no tree walk, and also collects
     * the dhcp.option.N entries. It is called for each depth-1 gate and for each per-response set
     * built in setOptions.
     */
    public synchronized void updateOption(DHCPOptionSet root) {
        if (root != null) {
            int leaseTime = Utils.parseInt(root.getParam("dhcp.ipAddressLeaseTime", null), 43200);
            root.ipAddressLeaseTimeLong = leaseTime * 1000;
            root.ipAddressLeaseTime = Utils.convertIntToBytes(leaseTime);

            root.subnetMask = convertStringToIP4(root.getParam("dhcp.subnetMask", null));
            root.domainNameServer = convertStringToIP4List(root.getParam("dhcp.dns", null));
            root.router = convertStringToIP4List(root.getParam("dhcp.router", null));
            String domainName = root.getParam("dhcp.domain", null);
            if (domainName != null) {
                root.domainName = domainName.getBytes();
            }
            //option 02
            root.timeOffset = Utils.convertIntToBytes(Utils.parseInt(root.getParam("dhcp.timeOffset", null), 0));

            //other option
            List<DHCPPacket.DHCPOption> options = new ArrayList<DHCPPacket.DHCPOption>(5);
            for (Map.Entry<String, String> e : root.parameters.entrySet()) {
                String key = e.getKey();
                // Example: key "dhcp.option.66" with value "0a0b" becomes option 66 with the bytes
                // {0x0A, 0x0B}. A number part that will not parse, or hex that will not parse,
                // throws and that entry is skipped.
                if (key.startsWith("dhcp.option.")) {
                    key = key.substring("dhcp.option.".length());
                    try {
                        int code = Integer.parseInt(key);
                        // Only the low 8 bits of the code are kept, so 300 would become 44.
                        DHCPPacket.DHCPOption option = new DHCPPacket.DHCPOption(
                                (byte)(code & 0xFF),
                                hexToBytes(e.getValue()));
                        options.add(option);
                    } catch (Exception ignored) {}
                }
            }
            root.options = options.toArray(new DHCPPacket.DHCPOption[options.size()]);
        } else {
            getLogger().warn("Null DHCPGate for update!");
        }
    }

    /**
     * Pads an odd-length string with a leading zero, then reads the string two hex digits at a
     * time. Example: "abc" becomes "0abc", then {0x0A, 0xBC}. A character that is not hex throws
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * Walks the gate tree depth first. For each child, a setting it defines wins; otherwise it
     * takes the value of its nearest ancestor that has one. Each parent is finished before its
     * children, so a grandchild inherits values that are already resolved.
     */
    private void setGateParams(DHCPGate gate) {
        for (DHCPGate n : gate.children) {
            int leaseTime = Utils.parseInt(n.getParam("dhcp.ipAddressLeaseTime", null), 0);
            // A lease of zero, less than zero, or missing counts as unset. Example: the root sets
            // 43200, a child sets nothing and a grandchild sets 600. The child then inherits 43200
            // s from the root, and the grandchild keeps its own 600 s.
            if (leaseTime <= 0) {
                DHCPGate parent = n.parent;
                do {
                    if (parent == null) {
                        break;
                    }
                    if (parent.ipAddressLeaseTime != null) {
                        n.ipAddressLeaseTime = parent.ipAddressLeaseTime;
                        n.ipAddressLeaseTimeLong = parent.ipAddressLeaseTimeLong;
                        break;
                    }
                    parent = parent.parent;
                } while (true);
            } else {
                n.ipAddressLeaseTimeLong = leaseTime * 1000;
                n.ipAddressLeaseTime = Utils.convertIntToBytes(leaseTime);
            }

            // A mask, DNS list or router list that is absent or will not convert comes back null,
            // and the nearest ancestor's value is used.
            n.subnetMask = convertStringToIP4(n.getParam("dhcp.subnetMask", null));
            if (n.subnetMask == null) {
                DHCPGate parent = n.parent;
                do {
                    if (parent == null) {
                        break;
                    }
                    if (parent.subnetMask != null) {
                        n.subnetMask = parent.subnetMask;
                        break;
                    }
                    parent = parent.parent;
                } while (true);
            }

            n.domainNameServer = convertStringToIP4List(n.getParam("dhcp.dns", null));
            if (n.domainNameServer == null) {
                DHCPGate parent = n.parent;
                do {
                    if (parent == null) {
                        break;
                    }
                    if (parent.domainNameServer != null) {
                        n.domainNameServer = parent.domainNameServer;
                        break;
                    }
                    parent = parent.parent;
                } while (true);
            }

            n.router = convertStringToIP4List(n.getParam("dhcp.router", null));
            if (n.router == null) {
                DHCPGate parent = n.parent;
                do {
                    if (parent == null) {
                        break;
                    }
                    if (parent.router != null) {
                        n.router = parent.router;
                        break;
                    }
                    parent = parent.parent;
                } while (true);
            }
//option_015
            String domainName = n.getParam("dhcp.domain", null);
            // Unlike the other settings, the domain is checked on the raw parameter: a domain
            // given by the gate itself is always used, even when it is empty.
            if (domainName == null) {
                DHCPGate parent = n.parent;
                do {
                    if (parent == null) {
                        break;
                    }
                    if (parent.domainName != null) {
                        n.domainName = parent.domainName;
                        break;
                    }
                    parent = parent.parent;
                } while (true);
            } else {
                n.domainName = domainName.getBytes();
            }

            // Recurses into this child's children only after all of its own fields are set.
            setGateParams(n);
        }
    }

    /**
     * Registers a new gate, or updates one that already exists, without changing the published
     * maps in place. An existing gate keeps its object and its port tables; only its address and
     * parameters change.
     */
    public synchronized void setGate(DHCPGate _gate) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("set gate " + _gate.id + " " + convertIPToString(_gate.address.address));
        }

        DHCPGate gate = this.gateIdMap.get(_gate.id);
        if (gate == null) {
            gate = _gate;
            // Copies both maps, adds the gate, and only then assigns the copies, so a concurrent
            // reader never sees a partial map.
            Map<String, DHCPGate> gateIdMap = new HashMap<String, DHCPGate>(this.gateIdMap);
            Map<DHCPIpAddress, DHCPGate> gateIpMap = new HashMap<DHCPIpAddress, DHCPGate>(this.gateIpMap);

            gateIdMap.put(gate.id, gate);
            gateIpMap.put(gate.address, gate);
            this.gateIdMap = gateIdMap;
            this.gateIpMap = gateIpMap;
        } else {
            // When the address changes, the address map is rebuilt from gateIdMap rather than
            // copied, which drops the entry under the old address.
            if (!gate.address.equals(_gate.address)) {
                gate.address = _gate.address;

                Map<DHCPIpAddress, DHCPGate> gateIpMap = new HashMap<DHCPIpAddress, DHCPGate>();
                for (DHCPGate n : this.gateIdMap.values()) {
                    gateIpMap.put(n.address, n);
                }
                this.gateIpMap = gateIpMap;
            }
            // Merges parameters: new keys are added and changed values replaced, but keys missing
            // from the incoming gate stay.
            gate.copyParams(_gate);
        }
    }


    /**
     * Returns null on success and "error\n" when the port is negative, the address is null, or the
     * gate id is unknown. A gate must be registered before its ports can be set. The same port
     * replaces its earlier address.
     */
    public String setGatePortIp(String gateId, int port, byte[] address) {
        getLogger().info("setGatePortIp:  gateId =   " + gateId + ";port=" + port + ";adress=" + IPUtils.convertIpToString(Utils.convertBytesToInt(address)));
        if (port >= 0 && address != null) {
            DHCPGate gate = gateIdMap.get(gateId);
            if (gate != null) {
                gate.clientIpMap.put(port, address);
                return null;
            }
        }
        getLogger().warn("Bad port or ip to gateId=" + gateId);
        return "error\n";
    }

    /**
     * Adds or replaces the address for one MAC under a port. The inner map for a port is created
     * the first time that port gets an entry.
     */
    public String setGatePortMac(String gateId, int port, byte[] address, String mac) {
        getLogger().info("setGatePortMacIp:  gateId =   " + gateId + ";port=" + port + ";adress=" + IPUtils.convertIpToString(Utils.convertBytesToInt(address)) + ";mac=" + mac);
        if (mac != null && port >= 0 && address != null) {
            DHCPGate gate = gateIdMap.get(gateId);
            if (gate != null) {
                Map<String, byte[]> map = gate.clientPortMacIpMap.get(port);
                if (map == null) {
                    map = new HashMap<String, byte[]>();
                    gate.clientPortMacIpMap.put(port, map);
                }
                map.put(mac, address);
                return null;
            }
        }
        getLogger().warn("Bad port or ip to gateId or mac=" + gateId);
        return "error\n";
    }

    /**
     * Removes the whole port from both tables. The address is only checked for null and is not
     * compared with the stored one.
     */
    public String removeGatePortIp(String gateId, int port, byte[] address) {
        getLogger().info("removeGatePortIp:  gateId =   " + gateId + ";port=" + port + ";adress=" + IPUtils.convertIpToString(Utils.convertBytesToInt(address)));
        if (port >= 0 && address != null) {
            DHCPGate gate = gateIdMap.get(gateId);
            if (gate != null) {
                gate.clientIpMap.remove(port);
                gate.clientPortMacIpMap.remove(port);
                return null;
            }
        }
        getLogger().warn("Bad port or ip to gateId=" + gateId);
        return "error\n";
    }

    /**
     * SAX handler for one admin or load document. deep counts the open elements, so top-level
     * commands are the children at depth 1. A gates element builds a tree of gates, while a
     * depth-1 gate is registered on its own. The reply is written when the root closes.
     */
    private class CommandHandler extends DefaultHandler {
        private final Socket socket;
        private final PrintWriter out;
        private String answer = "ok";
        /**
         * The number of elements open right now; startElement raises it after acting and
         * endElement lowers it before acting.
         */
        private int deep = 0;
        private boolean stop = false;
        /**
         * True only between the start and end of a depth-1 gates element.
         */
        private boolean gates = false;
        /**
         * The first gate created inside gates, handed to updateGates when gates closes.
         */
        private DHCPGate root;
        /**
         * The gate whose children and params are being read; closing a nested gate moves it back
         * to the parent.
         */
        private DHCPGate current;

        public CommandHandler(OutputStream out, Socket socket) {
            this.socket = socket;
            this.out = new PrintWriter(out);
        }

        @Override
        public void endDocument() throws SAXException {

        }

        /**
         * deep is lowered first, so a depth-1 element closes with deep equal to 1.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                deep--;
                switch (deep) {
                    case 1:
                        // Closing gates encodes the collected tree. Closing a depth-1 gate encodes
                        // its options and registers it, then clears current for the next command.
                        if (!stop && "gates".equals(qName)) {
                            gates = false;
                            updateGates(root);
                        } else if (!stop && "gate".equals(qName)) {
                            updateOption(current);
                            setGate(current);
                            current = null;
                        }
                        break;
                    default:
                        if (!stop && deep > 1 && gates && "gate".equals(qName)) {
                            current = current.parent;
                        }
                        break;
                }

                // When the root element closes, the answer is written and the socket, if any, is
                // closed. After a stop command, the process then exits with status 0.
                if (deep == 0) {
                    PrintWriter pw = new PrintWriter(out);
                    pw.println(answer);
                    pw.flush();
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (stop) {
                        System.exit(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Acts on each element at the current depth before raising deep. A failure is printed and
         * the element is skipped, but the depth is then left as it was.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            try {
                switch (deep) {
                    case 0:
                        // stop blocks every later gate and param action in this document. The exit
                        // happens only once the root element closes.
                        if ("stop".equals(qName)) {
                            answer = "ok";
                            getLogger().info("Admin command: stop.");
                            stop = true;
                        } else if ("status".equals(qName)) {
                            VersionInfo vi = VersionInfo.getVersionInfo("ipn.dhcp");
                            StringBuilder status = new StringBuilder();
                            status.append("BGDhcpIPN v ").append(vi.getVersionString()).append("\n");
                            status.append(ServerUtils.uptimeStatus(startTime)).append("\n");
                            status.append(Utils.memoryStatus()).append("\n");
                            answer = status.toString();
                            getLogger().info("Admin command: status.");
                        }
                        break;
                    case 1:
                        if (!stop && "gates".equals(qName)) {
                            gates = true;
                        } else if ("port".equals(qName)) {
                            // A missing or bad id parses to -1, which setGatePortIp rejects. The
                            // address is read with convertStringToIP4_x16, the same form the save
                            // task writes.
                            setGatePortIp(attrs.getValue("gateId"), Utils.parseInt(attrs.getValue("id"), -1), convertStringToIP4_x16(attrs.getValue("ip")));
                        } else if ("portMac".equals(qName)) {
                            setGatePortMac(attrs.getValue("gateId"), Utils.parseInt(attrs.getValue("id"), -1), convertStringToIP4_x16(attrs.getValue("ip")), attrs.getValue("mac"));
                        } else if ("removePort".equals(qName)) {
                            removeGatePortIp(attrs.getValue("gateId"), Utils.parseInt(attrs.getValue("id"), -1), convertStringToIP4_x16(attrs.getValue("ip")));
                        } else if ("list".equals(qName)) {
                            try {
                                DHCPGate gate = gateIdMap.get(attrs.getValue("gateId"));
                                if (gate != null) {
                                    for (Map.Entry<Integer, byte[]> e : gate.clientIpMap.entrySet()) {
                                        out.print(e.getKey());
                                        out.print('\t');
                                        out.print(convertIPToString(e.getValue()));
                                        out.println();
                                    }
                                }
                                out.println();
                                out.flush();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else if ("listGates".equals(qName)) {
                            try {
                                for (DHCPGate gate : gateIdMap.values()) {
                                    out.print(gate.id);
                                    out.print('\t');
                                    out.print(convertIPToString(gate.address.address));
                                    out.println();
                                }
                                out.println();
                                out.flush();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else if (!stop && "gate".equals(qName)) {
                            DHCPGate gate = new DHCPGate();
                            gate.parent = current;
                            gate.id = attrs.getValue("id");
                            gate.address = new DHCPIpAddress(convertStringToIP(attrs.getValue("host")));
                            gate.parameters = new HashMap<String, String>();
                            gate.children = new ArrayList<DHCPGate>(0);
                            current = gate;
                        }
                        break;
                    // At depth 2, a param belongs to the current depth-1 gate. Any other element
                    // falls through to the default branch, which is how the first gate inside
                    // gates is built.
                    case 2:
                        if (!stop && current != null && "param".equals(qName)) {
                            current.parameters.put(attrs.getValue("id"), attrs.getValue("value"));
                            break;
                        }
                    default:
                        // A gate nested in gates becomes a child of current, and the first one
                        // created becomes root. Its host is converted through IPUtils into four
                        // bytes.
                        if (!stop && deep > 1 && gates && "gate".equals(qName)) {
                            DHCPGate gate = new DHCPGate();
                            gate.parent = current;
                            gate.id = attrs.getValue("id");
                            gate.address = new DHCPIpAddress(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(attrs.getValue("host"))));
                            gate.parameters = new HashMap<String, String>();
                            gate.children = new ArrayList<DHCPGate>();
                            if (current != null) {
                                current.children.add(gate);
                            }
                            current = gate;
                            if (root == null) {
                                root = current;
                            }
                        } else if (!stop && deep > 2 && gates && current != null && "param".equals(qName)) {
                            current.parameters.put(attrs.getValue("id"), attrs.getValue("value"));
                        }
                        break;
                }
                deep++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses one XML command from the admin connection. The handler sends the reply and closes the
     * socket when the root element ends.
     */
    @Override
    public void adminCommand(final DHCPAdminSocketThread thread) throws Exception {
        getLogger().debug("admin command ");
        XMLUtils.parseDocument(new InputSource(thread.getIn()), new CommandHandler(thread.getOut(), thread.getSocket()));
    }

}
