/*
 * Receives UDP datagrams on a non-blocking DatagramChannel watched by a Selector, and hands each
 * one to onPacket as its own ByteBuffer slice. The constructor opens the channel, the selector and
 * a direct buffer. init binds and registers the channel and must come before run, which loops on
 * selector.select until shutdown closes the selector. select(timeout) makes a single pass of the
 * same loop, for callers that drive the selector themselves. Datagrams are packed one after
 * another into the shared buffer, and a fresh buffer is allocated when too little space remains,
 * so earlier slices keep pointing into the old one.
 */
package ru.seltevo.common.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

/**
 * UDP сервер.
 */
public class DatagramChannelListener
        extends BGLogger
        implements Runnable
{
    /**
     * A blank host is stored as null, which initSocket treats as the wildcard address.
     */
    protected final String host;
    protected final int port;

    protected final DatagramChannel channel;
    protected final Selector selector;

    /**
     * Shared receive buffer. Its position is where the next datagram is written, and the bytes
     * before it belong to slices already passed to onPacket.
     */
    protected ByteBuffer directByteBuffer;

    /**
     * Free space that must remain after the position before each receive. 0xFFFF is the largest
     * UDP payload length, so a whole datagram always fits.
     */
    protected int maxPacketSize = 0xFFFF;
    /**
     * Capacity used for each replacement buffer. The constructor raises it to at least 0x60000.
     */
    protected int byteBufferCapacity;

    /**
     * Requested kernel receive buffer size. Values of 5*1024 or less leave the system default in
     * place.
     */
    private final int socketRCVBUF;

    /**
     * Set by init. run refuses to start while it is false.
     */
    protected boolean inited = false;

    private boolean reuseAddress = false;

    public DatagramChannelListener(int port, int byteBufferCapacity)
    {
        this(port, byteBufferCapacity, 0);
    }

    public DatagramChannelListener(int port, int byteBufferCapacity, int socketRCVBUF)
    {
        this(null, port, byteBufferCapacity, socketRCVBUF);
    }

    public DatagramChannelListener(String host, int port, int byteBufferCapacity, int socketRCVBUF)
    {
        this.host = Utils.isBlankString(host) ? null : host;
        this.port = port;
        // Example: a requested 4096 is stored as 0x60000, while 0x80000 is kept as given.
        this.byteBufferCapacity = Math.max(byteBufferCapacity, 0x60000);

        this.socketRCVBUF = socketRCVBUF;

        DatagramChannel channel;
        Selector selector;
        ByteBuffer buffer;
        try
        {
            channel = DatagramChannel.open();
            selector = Selector.open();
            buffer = ByteBuffer.allocateDirect(byteBufferCapacity);
        }
        catch (Exception ex)
        {
            channel = null;
            selector = null;
            buffer = null;

            logError(ex);
            // The cause is only logged. The thrown exception carries just the class name.
            throw new RuntimeException("Error init " + getClass().getSimpleName());
        }
        this.channel = channel;
        this.selector = selector;
        this.directByteBuffer = buffer;
    }

    public void setReuseAddress(boolean reuseAddress)
    {
        this.reuseAddress = reuseAddress;
    }

    private void initSocket()
    {
        try
        {
            if (socketRCVBUF > 5*1024)
                this.channel.socket().setReceiveBufferSize(socketRCVBUF);

            // With a negative port and no host, bind is not called. The channel is still
            // configured and registered for reading below.
            if (port < 0 && !Utils.notBlankString(host))
            {
                getLogger().info("Open socket [anyLocalAddress]");
            }
            else
            {
                // Address reuse is applied only when an explicit non-negative port is bound.
                if (port >= 0 && reuseAddress)
                    this.channel.socket().setReuseAddress(true);

                SocketAddress localport;
                // A blank host reaches this point only with a non-negative port, so the wildcard
                // address uses that port.
                if (Utils.isBlankString(host))
                {
                    localport = new InetSocketAddress(port);
                    getLogger().info("Open socket [" + localport + "] (anyLocalAddress)");
                }
                else
                {
                    // With a host but a negative port, port 0 lets the system choose a free port.
                    localport = new InetSocketAddress(host, port < 0 ? 0 : port);
                    getLogger().info("Open socket [" + localport + "]");
                }
                this.channel.socket().bind(localport);
            }

            this.channel.socket().setBroadcast(true);
            // Non-blocking mode is required before a channel can be registered with a selector.
            this.channel.configureBlocking(false);
            this.channel.register(selector, SelectionKey.OP_READ);

            getLogger().info(getClass().getName() + " socket init ok.");
        }
        catch (Exception ex)
        {
            logError(ex);
            throw new RuntimeException("Error init SocketListener on port=" + port, ex);
        }
    }

    /**
     * Must be called once before run. If socket setup fails, the RuntimeException propagates and
     * inited stays false.
     */
    public void init()
    {
        initSocket();
        this.inited = true;
    }

    /**
     * Waits up to timeout milliseconds and delivers every ready datagram. Returns the number of
     * ready keys, or 0 when the selector is closed or any error is caught, so 0 does not tell a
     * timeout from a failure. Does not check inited.
     */
    public int select(final long timeout)
    {
        try {
            int n = selector.select(timeout);

            if (n > 0) {
                Set<SelectionKey> keys = selector.selectedKeys();

                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    // The key must be removed from the selected set; otherwise it would stay there
                    // and be handled again after the next select.
                    iter.remove();

                    Channel c = key.channel();
                    if (key.isReadable() && c == channel) {
                        if (directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize)
                            directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);

                        // Marks the start of this datagram so the slice can begin exactly there.
                        directByteBuffer.mark();

                        // Returns null when no datagram is waiting. The buffer is then left
                        // unchanged.
                        SocketAddress clientAddress = channel.receive(directByteBuffer);
                        if (clientAddress != null) {
                            // Example: the mark is at 1000 and a 100-byte datagram moves the
                            // position to 1100. The limit becomes 1100 and reset returns the
                            // position to 1000, so the slice covers bytes 1000 to 1099, with its
                            // own position 0 and limit 100.
                            directByteBuffer.limit(directByteBuffer.position());
                            directByteBuffer.reset();

                            ByteBuffer packet = directByteBuffer.slice();

                            // Moves the write position to the end of the packet and reopens the
                            // limit, so the next datagram is appended after it instead of
                            // overwriting the slice's bytes.
                            directByteBuffer.position(directByteBuffer.limit());
                            directByteBuffer.limit(directByteBuffer.capacity());

                            onPacket(clientAddress, packet);
                        }
                    }
                }
            }

            return n;
        } catch (ClosedSelectorException e) {
            getLogger().info(getClass().getSimpleName() + " shutdown.");
        } catch (Exception ex) {
            logError(ex);
        } catch (Throwable t) {
            getLogger().error(t.getMessage(), t);
        }
        return 0;
    }

    /**
     * Blocks in select with no timeout and handles datagrams the same way select(long) does. Any
     * exception, including one thrown by onPacket, is logged and the outer loop starts again. Only
     * ClosedSelectorException, raised once shutdown closes the selector, ends the method.
     */
    public void run()
    {
        if (!inited)
            throw new IllegalStateException("ChannelListener not inited");

        while (true)
        {
            try
            {
                while (true)
                {
                    selector.select();

                    Set<SelectionKey> keys = selector.selectedKeys();

                    Iterator<SelectionKey> iter = keys.iterator();
                    while (iter.hasNext())
                    {
                        SelectionKey key = iter.next();
                        iter.remove();

                        Channel c = key.channel();
                        if (key.isReadable() && c == channel)
                        {
                            // если свободно места в буфере меньшее размера пакета - то выделяем новый
                            if (directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize)
                                directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);

                            directByteBuffer.mark();

                            {
                                SocketAddress clientAddress = channel.receive(directByteBuffer);
                                if (clientAddress != null)
                                {
                                    directByteBuffer.limit(directByteBuffer.position());
                                    directByteBuffer.reset();

                                    ByteBuffer packet = directByteBuffer.slice();

                                    directByteBuffer.position(directByteBuffer.limit());
                                    directByteBuffer.limit(directByteBuffer.capacity());

                                    onPacket(clientAddress, packet);
                                }
                            }
                        }
                    }
                }
            }
            catch (ClosedSelectorException e)
            {
                getLogger().info(getClass().getSimpleName() + " [" + host + ":" + port + "] shutdown.");
				break;
            }
            catch (Exception ex)
            {
                logError(ex);
            }
            catch (Throwable ex)
            {
                logError(ex);
            }
        }
    }

    /**
     * Closing the selector first makes a thread blocked in run or select leave with
     * ClosedSelectorException. If closing the selector throws, the channel is not closed.
     */
    public void shutdown()
    {
        try
        {
            selector.close();
            channel.close();
        }
        catch (IOException ex)
        {
            logError(ex);
        }
    }

    /**
     * Subclasses override this to handle each datagram. data is a slice that shares memory with
     * the receive buffer, and its bytes stay intact because later packets are written after it.
     * The default throws, and run logs that and carries on.
     */
    public void onPacket(final SocketAddress clientAddress, final ByteBuffer data)
    {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public void sendResponse(final SocketAddress address, final ByteBuffer response)
        throws IOException
    {
        channel.send(response, address);
    }

    /**
     * Sends through the listening channel, so replies leave from the bound address and port.
     */
    public void send(final SocketAddress address, final ByteBuffer response)
            throws IOException
    {
        channel.send(response, address);
    }
}
