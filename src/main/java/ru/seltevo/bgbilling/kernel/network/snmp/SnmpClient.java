package ru.seltevo.bgbilling.kernel.network.snmp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.concurrent.FutureObserver;
import ru.seltevo.common.inet.IpAddress;

import uk.co.westhawk.snmp.net.StandardSocket;
import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.pdu.OneGetPdu;
import uk.co.westhawk.snmp.stack.AbstractSnmpContext;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnNull;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.AsnUnsInteger64;
import uk.co.westhawk.snmp.stack.GetNextPdu;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SetPdu;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Класс для получения информации от SNMP-оборудования.
 *
 */
public class SnmpClient
    implements AutoCloseable
{
    private static final Logger logger = LogManager.getLogger();
    private SnmpContext snmpContext;
    /**
     * null leaves the library's default retry intervals. The array is stored as given and applied
     * to each PDU created afterwards.
     */
    private int[] retryIntervals = null;

    public static SnmpContext newSnmpContext( String host, int snmpVersion, final String community) throws BGException
    {
        // 161 is the standard SNMP agent port.
        return newSnmpContext( host, 161, snmpVersion, community);
    }

    public static SnmpContext newSnmpContext( String host, int port, int snmpVersion, final String community) throws BGException
    {
        try
        {
            SnmpContext snmpContext;

            // Only versions 1 and 2 (v2c) are accepted. The IllegalArgumentException for other
            // values is not wrapped, because only IOException is converted to BGException.
            switch (snmpVersion)
            {
                case 1:
                    snmpContext = new SnmpContext( host, port );
                    break;

                case 2:
                    snmpContext = new SnmpContextv2c( host, port );
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported snmpVersion=" + snmpVersion);
            }

            // A null community falls back to "public".
            if (community != null)
            {
                snmpContext.setCommunity( community );
            }
            else
            {
                snmpContext.setCommunity( "public" );
            }

            return snmpContext;
        }
        catch (IOException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Установка размеров сокета средствами отражения
     * @param context    контекст, для которого происходит установка
     * @param receiveBufferSize размер буфера получения
     * @param sendBufferSize    размер буфера передачи
     */
    public static final void setBufferSizes(SnmpContext context, int receiveBufferSize, int sendBufferSize)
    {
        try
        {
            // Reaches the private socket field "soc" of AbstractSnmpContext by reflection, then
            // the field of the same name inside StandardSocket. This depends on the library's
            // internal layout. If a field is renamed or the socket is of another class, the
            // resulting exception is only logged and the buffer sizes stay unchanged; nothing
            // reaches the caller.
            Field field = AbstractSnmpContext.class.getDeclaredField("soc");
            field.setAccessible(true);
            StandardSocket socket = (StandardSocket) field.get( context );

            field = StandardSocket.class.getDeclaredField("soc");
            field.setAccessible(true);
            DatagramSocket dSocket = (DatagramSocket) field.get( socket );

            // DatagramSocket treats these sizes as hints, so the operating system may apply
            // different values.
            dSocket.setReceiveBufferSize(receiveBufferSize);
            dSocket.setSendBufferSize(sendBufferSize);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    private boolean destroyed = false;

    /**
     * Делает подключение к порту = 161.
     * @param host          имя целевого устройства,
     * @param snmpVersion   версия snmp протокола.
     * @param community     community-строка; при null используется "public".
     * @throws BGException
     */
    public SnmpClient( String host, int snmpVersion, final String community ) throws BGException
    {
        this(host, 161, snmpVersion, community );
    }

    /**
     * Производит подключение с определенным портом.
     * @param host          имя целевого устройства,
     * @param port          номер порта
     * @param snmpVersion   версия snmp протокола.
     * @param community     community-строка; при null используется "public".
     * @throws BGException
     */
    public SnmpClient( String host, int port, int snmpVersion, final String community ) throws BGException
    {
        snmpContext = newSnmpContext( host, port, snmpVersion, community );
    }

    /**
     * Установка размеров сокета
     * @param receiveBufferSize размер буфера получения
     * @param sendBufferSize    размер буфера передачи
     */
    public void setBufferSizes(int receiveBufferSize, int sendBufferSize)
    {
        // After destroy() the context is null and this call does nothing.
        if( snmpContext != null )
        {
            setBufferSizes( snmpContext, receiveBufferSize, sendBufferSize );
        }
    }

    /**
     * Метод, необходимый для удаления snmpContext, дабы освободить ресурсы.
     */
    public void destroy()
    {
        // Requires a live context: after the first call snmpContext is null. close() checks the
        // flag so it does not destroy twice.
        destroyed = true;
        snmpContext.destroy();
        snmpContext = null;
    }

    @Override
    public void close()
    {
        // This lets try-with-resources follow an explicit destroy() without effect. Without
        // destroy() it logs a warning and releases the context here.
        if( !destroyed )
        {
            logger.warn("SnmpSupport was not destroyed before close!");
            destroy();
        }
    }

    /**
     * Returns null after destroy().
     */
    public SnmpContext getSnmpContext()
    {
        return snmpContext;
    }

    /**
     * Integer maps to a signed INTEGER, but Long maps to an unsigned integer, not a 64-bit one. A
     * String is sent as its UTF-8 bytes, and null is sent as an ASN NULL. The null check comes
     * last, which is fine because instanceof is false for null. Any other type throws
     * IllegalArgumentException.
     */
    private AsnObject convertToAsn( Object value )
    {
        if( value instanceof AsnObject )
        {
            return (AsnObject)value;
        }
        if( value instanceof Integer )
        {
            return new AsnInteger( ((Integer)value).intValue() );
        }
        if( value instanceof Long )
        {
            return new AsnUnsInteger( ((Long)value).longValue() );
        }
        if( value instanceof byte[] )
        {
            return new AsnOctets( ((byte[])value) );
        }
        if( value instanceof String )
        {
            try
            {
                return new AsnOctets( ((String)value).getBytes("UTF-8") );
            }
            catch(Exception ex)
            {
                // UTF-8 is always supported by the Java platform, so this branch is not reached in
                // practice.
                throw new IllegalStateException(ex);
            }
        }
        if( value == null )
        {
            return new AsnNull();
        }

        throw new IllegalArgumentException("Unknown type - " + value.getClass() + " " + value );
    }

    /**
     * An AsnNull always becomes null, whatever clazz is. Octet strings are interpreted according
     * to clazz; any other class gets the raw bytes. Only String.class converts freely: any result
     * goes through String.valueOf, so an integer 42 becomes "42". For every other class, clazz
     * must match the boxed type getValue returns, or clazz.cast throws ClassCastException.
     */
    private <K> K convertFromAsn( AsnObject value, Class<K> clazz )
    {
        Object result;
        if( value instanceof AsnInteger )
        {
            result = ((AsnInteger) value).getValue();
        }
        else if( value instanceof AsnUnsInteger )
        {
            result = ((AsnUnsInteger) value).getValue();
        }
        else if( value instanceof AsnUnsInteger64 )
        {
            result = ((AsnUnsInteger64) value).getValue();
        }
        else if( value instanceof AsnOctets )
        {
            if( clazz == String.class )
                result = ((AsnOctets) value).getValue();
            else if( clazz == Calendar.class )
                result = ((AsnOctets) value).getCalendar();
            else if( clazz == InetAddress.class )
                result = ((AsnOctets) value).getIpAddress();
            else if( clazz == IpAddress.class )
                result = new IpAddress(((AsnOctets) value).getBytes());
            else
                result = ((AsnOctets) value).getBytes();
        }
        else if( value instanceof AsnNull )
        {
            return null;
        }
        else if( value instanceof AsnObject )
        {
            // Other ASN types are returned as the AsnObject itself, so clazz must be
            // AsnObject-compatible or String.
            result = value;
        }
        else
        {
            throw new IllegalArgumentException("Unknown type - " + value );
        }

        if(String.class.equals( clazz ))
            return clazz.cast( String.valueOf( result ) );
        return clazz.cast( result );
    }

    /**
     * A subOid of -1 means nothing is appended. Otherwise it becomes the last component: oid
     * 1.3.6.1.2.1.2.2.1.10 with subOid 5 gives 1.3.6.1.2.1.2.2.1.10.5. The overloads with a value
     * build set requests; those without one build get requests.
     */
    private void addOid( BlockPdu pdu, long[] oid, long subOid, Object value )
    {
        AsnObjectId objectId = new AsnObjectId( oid );
        if( subOid != -1 )
            objectId.add( subOid );
        pdu.addOid( objectId, convertToAsn( value ) );
    }
    private void addOid( BlockPdu pdu, long[] oid, long subOid )
    {
        final AsnObjectId objectId = new AsnObjectId( oid );
        if( subOid != -1 )
            objectId.add( subOid );
        pdu.addOid( objectId );
    }
    private void addOid( Pdu pdu, long[] oid, long subOid, Object value )
    {
        final AsnObjectId objectId = new AsnObjectId( oid );
        if( subOid != -1 )
            objectId.add( subOid );
        pdu.addOid( objectId, convertToAsn( value ) );
    }
    private void addOid( Pdu pdu, long[] oid, long subOid )
    {
        final AsnObjectId objectId = new AsnObjectId( oid );
        if( subOid != -1 )
            objectId.add( subOid );
        pdu.addOid( objectId );
    }

    /**
     * A nonzero error status gives FALSE instead of an exception. The get observers throw in the
     * same situation.
     */
    class SnmpFutureSetObserver
        extends FutureObserver<Boolean>
    {
        @Override
        protected Boolean updateImpl(Observable obs, Object arg)
        {
            final Pdu pdu = (Pdu)obs;
            if( pdu.getErrorStatus() == 0 )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("Ok: " + pdu);
                }
                return Boolean.TRUE;
            }
            else
            {
                logger.error("PDU set error: " + arg);
                return Boolean.FALSE;
            }
        }
    }

    class SnmpFutureGetObserver<V>
        extends FutureObserver<V>
    {
        final private Class<V> clazz;

        SnmpFutureGetObserver(Class<V> clazz)
        {
            this.clazz = clazz;
        }

        @Override
        protected V updateImpl(Observable obs, Object arg)
        {
            final Pdu pdu = (Pdu)obs;
            if( pdu.getErrorStatus() == 0 )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("Ok: " + pdu);
                }

                varbind resultVarbind;
                try
                {
                    // Only the first response varbind is read; every request made with this
                    // observer carries a single oid.
                    resultVarbind = pdu.getResponseVarbinds()[0];
                }
                catch (PduException e)
                {
                    throw new IllegalStateException(e);
                }
                return convertFromAsn( resultVarbind.getValue(), clazz );
            }
            else
            {
                logger.error("PDU get error: " + arg);
                throw new IllegalStateException("PDU get error=" + pdu.getErrorStatusString() + ": " + arg );
            }
        }
    }

    /**
     * Keeps the pdu and the oid of the last response. They are volatile so values written while
     * the response is handled are visible to a thread that reads them later.
     */
    class SnmpFutureGetNextObserver<V>
        extends FutureObserver<V>
    {
        final private Class<V> clazz;
        private volatile AsnObjectId oid;
        private volatile Pdu pdu;

        SnmpFutureGetNextObserver(Class<V> clazz)
        {
            this.clazz = clazz;
        }

        @Override
        protected V updateImpl(Observable obs, Object arg)
        {
            final Pdu pdu = (Pdu)obs;
            if( pdu.getErrorStatus() == 0 )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug("Ok: " + pdu);
                }

                varbind resultVarbind;
                try
                {
                    resultVarbind = pdu.getResponseVarbinds()[0];
                }
                catch (PduException e)
                {
                    throw new IllegalStateException(e);
                }
                this.pdu = pdu;
                oid = resultVarbind.getOid();
                return convertFromAsn( resultVarbind.getValue(), clazz );
            }
            else
            {
                logger.error("PDU get error: " + arg);
                throw new IllegalStateException("PDU get error=" + pdu.getErrorStatusString() + ": " + arg );
            }
        }

        public AsnObjectId getOid() {
            return oid;
        }

        public Pdu getPdu() {
            return pdu;
        }

    }

    /**
     * Установка данных на устройстве snmp.
     * @param oid           oid в виде массива
     * @param subOid        последний номер в записи (-1, если не нужен)
     * @param value         устанавливаемое значение
     * @return true, если установка прошла без ошибок
     * @throws IOException
     * @throws PduException
     */
    public boolean set( long[] oid, long subOid, Object value )
        throws IOException, PduException
    {
        final BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        pdu.setPduType( 1 );
        addOid( pdu, oid, subOid, value );
        // Blocks until the device answers. A nonzero error status gives false; transport failures
        // and timeouts propagate as IOException or PduException. Only the first response varbind
        // is logged.
        final varbind responseVarbind = pdu.getResponseVariableBinding();
        if( pdu.getErrorStatus() == 0 )
        {
            logger.info("Ok: " + pdu );
            return true;
        }
        else
        {
            logger.error("PDU set error: " + responseVarbind );
            return false;
        }
    }

    /**
     * Установка данных на устройстве snmp.
     * @param oid           строка с oid
     * @param value         устанавливаемое значение
     * @return true, если установка прошла без ошибок
     * @throws IOException
     * @throws PduException
     */
    public boolean set( String oid, Object value )
        throws IOException, PduException
    {
        final BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        pdu.setPduType( 1 );
        final AsnObjectId objectId = new AsnObjectId( oid );
        pdu.addOid( objectId, convertToAsn( value ) );
        final varbind responseVarbind = pdu.getResponseVariableBinding();
        if( pdu.getErrorStatus() == 0 )
        {
            logger.info("Ok: " + pdu );
            return true;
        }
        else
        {
            logger.error("PDU set error: " + responseVarbind );
            return false;
        }
    }

    /**
     * Установка данных на устройстве snmp.
     * @param values           мап с oid и значениями
     * @return true, если установка прошла без ошибок
     * @throws IOException
     * @throws PduException
     */
    public boolean set( Map<String, Object> values )
        throws IOException, PduException
    {
        final BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        pdu.setPduType( 1 );
        // All entries travel in one request, in the map's iteration order. An empty map sends a
        // request with no varbinds.
        for(Map.Entry<String, Object> e : values.entrySet())
        {
            final AsnObjectId objectId = new AsnObjectId( e.getKey() );
            pdu.addOid( objectId, convertToAsn( e.getValue() ) );
        }
        final varbind responseVarbind = pdu.getResponseVariableBinding();
        if( pdu.getErrorStatus() == 0 )
        {
            logger.info("Ok: " + pdu );
            return true;
        }
        else
        {
            logger.error("PDU set error: " + responseVarbind );
            return false;
        }
    }

    /**
     * Асинхронная установка данных на устройстве snmp.
     * @param oid           oid в виде массива
     * @param subOid        последний номер в записи (-1, если не нужен)
     * @param value         устанавливаемое значение
     * @param observer      получатель ответа
     * @throws BGException
     */
    public void setAsync( long[] oid, long subOid, Object value, Observer observer )
        throws BGException
    {
        final SetPdu pdu = new SetPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        addOid( pdu, oid, subOid, value );
        // The observer is registered before send, so a fast response cannot arrive before anyone
        // is listening. Any failure of send reaches the caller as BGException.
        pdu.addObserver(observer);

        try
        {
            pdu.send();
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }


    /**
     * Асинхронная установка данных на устройстве snmp.
     * @param oid           oid в виде массива
     * @param subOid        последний номер в записи (-1, если не нужен)
     * @param value         устанавливаемое значение
     * @return future
     * @throws BGException
     */
    public Future<Boolean> setAsync( long[] oid, long subOid, Object value )
        throws BGException
    {
        FutureObserver<Boolean> result = new SnmpFutureSetObserver();
        setAsync( oid, subOid, value, result );
        return result;
    }

    /**
     * Установка двух значений на устройстве snmp одним запросом.
     * @param oid1          первый oid в виде массива
     * @param subOid1       последний номер в первой записи (-1, если не нужен)
     * @param value1        первое значение
     * @param oid2          второй oid в виде массива
     * @param subOid2       последний номер во второй записи (-1, если не нужен)
     * @param value2        второе значение
     * @return true, если установка прошла без ошибок
     * @throws IOException
     * @throws PduException
     */
    public boolean set( long[] oid1, long subOid1, Object value1, long[] oid2, long subOid2, Object value2 )
        throws IOException, PduException
    {
        final BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        pdu.setPduType( 1 );
        addOid( pdu, oid1, subOid1, value1 );
        addOid( pdu, oid2, subOid2, value2 );
        final varbind responseVarbind = pdu.getResponseVariableBinding();
        if( pdu.getErrorStatus() == 0 )
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug("Ok: " + pdu );
            }
            return true;
        }
        else
        {
            logger.error("PDU set error: " + responseVarbind );
            return false;
        }
    }

    /**
     * Асинхронная установка двух значений на устройстве snmp одним запросом.
     * @param oid1          первый oid в виде массива
     * @param subOid1       последний номер в первой записи (-1, если не нужен)
     * @param value1        первое значение
     * @param oid2          второй oid в виде массива
     * @param subOid2       последний номер во второй записи (-1, если не нужен)
     * @param value2        второе значение
     * @param observer      получатель ответа
     * @throws BGException
     */
    public void setAsync( long[] oid1, long subOid1, Object value1, long[] oid2, long subOid2, Object value2, Observer observer )
        throws BGException
    {
        final SetPdu pdu = new SetPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        addOid( pdu, oid1, subOid1, value1 );
        addOid( pdu, oid2, subOid2, value2 );
        pdu.addObserver(observer);

        try
        {
            pdu.send();
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Асинхронная установка двух значений на устройстве snmp одним запросом.
     * @param oid1          первый oid в виде массива
     * @param subOid1       последний номер в первой записи (-1, если не нужен)
     * @param value1        первое значение
     * @param oid2          второй oid в виде массива
     * @param subOid2       последний номер во второй записи (-1, если не нужен)
     * @param value2        второе значение
     * @return future
     * @throws BGException
     */
    public Future<Boolean> setAsync( long[] oid1, long subOid1, Object value1, long[] oid2, long subOid2, Object value2 )
        throws BGException
    {
        FutureObserver<Boolean> result = new SnmpFutureSetObserver();
        setAsync( oid1, subOid1, value1, oid2, subOid2, value2, result );
        return result;
    }

    /**
     * Запрос данных у устройства snmp.
     * @param oid           oid в виде массива
     * @param subOid        последний номер в записи (-1, если не нужен)
     * @param clazz         тип возвращаемого значения
     * @return полученное значение
     * @throws BGException
     */
    public <V> V get( long[] oid, long subOid, Class<V> clazz )
        throws BGException
    {
        final BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        pdu.setPduType( 0 );

        addOid( pdu, oid, subOid );

        final varbind responseVarbind;
        try
        {
            // Transport failures are wrapped in BGException. A device error status is reported
            // below as BGException with the status text.
            responseVarbind = pdu.getResponseVariableBinding();
        }
        catch( Exception e )
        {
            throw new BGException(e);
        }
        if( pdu.getErrorStatus() == 0 )
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug("Ok: " + pdu );
            }
            return convertFromAsn(responseVarbind.getValue(), clazz);
        }
        else
        {
            logger.error("PDU get error: " + responseVarbind );
            throw new BGException("PDU get error="+pdu.getErrorStatusString()+": " + responseVarbind);
        }
    }

    /**
     * Запрос данных у устройства snmp.
     * @param oid           строка с oid
     * @param clazz         тип возвращаемого значения
     * @return полученное значение
     * @throws BGException
     */
    public <V> V get( String oid, Class<V> clazz )
        throws BGException
    {
        final BlockPdu pdu = new BlockPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        pdu.setPduType( 0 );

        final AsnObjectId objectId = new AsnObjectId( oid );
        pdu.addOid( objectId );

        final varbind responseVarbind;
        try
        {
            responseVarbind = pdu.getResponseVariableBinding();
        }
        catch( Exception e )
        {
            throw new BGException(e);
        }
        if( pdu.getErrorStatus() == 0 )
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug("Ok: " + pdu );
            }
            return convertFromAsn(responseVarbind.getValue(), clazz);
        }
        else
        {
            logger.error("PDU get error: " + responseVarbind );
            throw new BGException("PDU get error="+pdu.getErrorStatusString()+": " + responseVarbind);
        }
    }

    /**
     * Асинхронный запрос данных у устройства snmp.
     * @param oid           oid в виде массива
     * @param subOid        последний номер в записи (-1, если не нужен)
     * @param observer      получатель ответа
     * @throws BGException
     */
    public void getAsync( long[] oid, long subOid, Observer observer )
        throws BGException
    {
        final OneGetPdu pdu = new OneGetPdu( snmpContext );
        if( retryIntervals != null )
            pdu.setRetryIntervals( retryIntervals );

        addOid( pdu, oid, subOid );
        pdu.addObserver(observer);
        try
        {
            pdu.send();
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Асинхронный запрос данных у устройства snmp.
     * @param oid           oid в виде массива
     * @param subOid        последний номер в записи (-1, если не нужен)
     * @param clazz         тип возвращаемого значения
     * @return future
     * @throws BGException
     */
    public <V> Future<V> getAsync( long[] oid, long subOid, final Class<V> clazz )
        throws BGException
    {
        FutureObserver<V> result = new SnmpFutureGetObserver<>(clazz);
        getAsync( oid, subOid, result );
        return result;
    }

    public int[] getRetryIntervals()
    {
        return retryIntervals;
    }

    /**
     * Affects only requests created after this call; requests already sent keep their intervals.
     */
    public void setRetryIntervals( int[]  retryIntervals )
    {
        this.retryIntervals = retryIntervals;
    }

    /**
     * Предназначен для чтения, например, целой таблицы за раз.
     * Метод отправляет команду GETNEXT
     * @param oid      начальный oid
     * @param clazz    тип значений
     * @param consumer куда передавать полученные данные
     * @throws BGException
     */
    public <U> void walk(long[] oid, Class<U> clazz, BiConsumer<long[], U> consumer) throws BGException
    {
        // Walks a subtree by sending GETNEXT repeatedly, each time from the last oid returned.
        // start stays fixed as the subtree root while oid advances. For example, starting at
        // 1.3.6.1.2.1.2.2.1.10 the walk passes .10.1, .10.2 and so on; the first answer outside
        // the subtree, such as .11.1, ends the loop without being passed to the consumer.
        final AsnObjectId start = new AsnObjectId( oid );
        boolean finished = false;
        while( !finished )
        {
            varbind vb = null;
            final GetNextPdu pdu = new GetNextPdu( snmpContext );
            if( retryIntervals != null )
                pdu.setRetryIntervals( retryIntervals );
            pdu.addOid( new AsnObjectId( oid ) );

            varbind[] response;
            try
            {
                // generate synchronuous call
                final SnmpFutureGetNextObserver<U> observer = new SnmpFutureGetNextObserver<>(clazz);
                pdu.addObserver(observer);
                pdu.send();
                // Blocks until the response arrives, which turns the asynchronous send into a
                // synchronous call. The observer throws on a nonzero error status, and that error
                // arrives here wrapped in BGException. The value the observer converts is
                // discarded and converted again below.
                observer.get();

                response = pdu.getResponseVarbinds();
            }
            catch( Exception e )
            {
                throw new BGException(e);
            }
            if( response != null )
            {
                vb = response[0];
            }
            // Without response varbinds the walk ends quietly instead of failing.
            if( response == null )
            {
                finished = true;
            }
            else if( pdu.getErrorStatus() != 0 )
            {
                throw new BGException(pdu.getErrorStatusString());
            }
            else if( vb.getOid() == null )
            {
                finished = true;
            }
            else if( vb.getOid().getSize() < start.getSize() )
            {
                finished = true;
            }
            else if( !vb.getOid().startsWith( start ) )
            {
                finished = true;
            }
            else
            {
                // The consumer gets the full oid of each entry, root included, and that oid
                // becomes the starting point of the next GETNEXT.
                oid = vb.getOid().getOid();
                U u = convertFromAsn( vb.getValue(), clazz );
                consumer.accept(oid, u);
            }
        }
    }

    public static long[] oidFromString(String oid)
    {
        return new AsnObjectId(oid).getOid();
    }

    public static String oidToString(long[] oid)
    {
        return String.valueOf(new AsnObjectId(oid));
    }

    /**
     * A manual check: one asynchronous get, then a walk over the subtree above it.
     */
    public static void main(String[] args) throws BGException, InterruptedException, ExecutionException
    {
        final SnmpClient snmpClient = new SnmpClient("192.168.184.100", 1, "public");
        System.out.println( snmpClient.getAsync( oidFromString("1.3.6.1.2.1.43.15.1.1.10.1.1"), -1, String.class ).get() );

        snmpClient.walk( oidFromString( "1.3.6.1.2.1.43.15.1.1.10.1" ), String.class, (o, v) -> {
            System.out.println( new AsnObjectId( o ) + " = " + v );
        } );
    }
}
