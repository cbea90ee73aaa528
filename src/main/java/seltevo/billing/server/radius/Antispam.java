/*
 * Temporarily refuses RADIUS clients that collect too many rejects. A request's key joins the
 * values of the configured attributes. addReject counts rejects per key, and once a key reaches
 * rejectCount it moves into banStartTimes; needBan reports whether that ban is still within
 * banTime. The background thread wakes once a minute to drop expired bans and counters that report
 * zero. One instance is kept statically, and initAntispam replaces it. If no key attributes are
 * configured, or one is unknown, the instance stays disabled and its thread never starts.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.util.RequestCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.StopableThread;
import ru.seltevo.common.Utils;

public class Antispam extends StopableThread
{
    private static final Logger log = LoggerFactory.getLogger( Antispam.class );

    private static Antispam antispam = null;
    private static final int REVISE_PERIOD = 60 * 1000;

    /**
     * Calls shutdown on the previous instance before building the new one, so a reload does not
     * leave a second cleanup thread running.
     */
    public static void initAntispam( ParameterMap setup )
    {
        if( antispam != null )
        {
            antispam.shutdown();
        }
        antispam = new Antispam( setup );
    }

    public static Antispam getAntispam()
    {
        return antispam;
    }

    /**
     * Stays false unless the constructor runs to its end; while false, addReject and needBan do
     * nothing.
     */
    private boolean antispamEnable = false;
    // attributes whose values, joined with '/', form the ban key of a request
    private List<RadiusAttributeInfo<?>> keyAttributes = new ArrayList<RadiusAttributeInfo<?>>();
    /**
     * Defaults are 10 rejects per 120 s and a ban of 600 s; all times are kept in milliseconds.
     */
    private int rejectCount = 10;
    private long rejectPerTime = 120 * 1000;
    private long banTime = 10 * 60 * 1000;

    private Map<String, RequestCounter> rejectCounters = new ConcurrentHashMap<String, RequestCounter>();
    private Map<String, Long> banStartTimes = new ConcurrentHashMap<String, Long>();

    private Antispam( ParameterMap setup )
    {
        String prefix = "antispam.";
        List<String> keyAttributes = Utils.toList( setup.get( prefix + "key.attributes", null ) );
        if( keyAttributes.size() == 0 )
        {
            return;
        }
        for( String attrName : keyAttributes )
        {
            RadiusAttributeInfo<?> attr = RadiusDictionary.findAttributeInfo( attrName );
            if( attr == null )
            {
                log.error( "Antispam init attr " + attrName + " notfound!" );
                // Returns with keyAttributes partly filled but antispamEnable still false, so the
                // instance stays inactive.
                return;
            }
            this.keyAttributes.add( attr );
        }

        rejectCount = setup.getInt( prefix + "reject.count", rejectCount );
        // The settings are read in seconds and stored in milliseconds, e.g. reject.per.time=30
        // gives 30000; the defaults are passed in seconds, so a missing setting keeps 120 s.
        rejectPerTime = setup.getLong( prefix + "reject.per.time", rejectPerTime / 1000 ) * 1000;
        banTime = setup.getLong( prefix + "ban.time", banTime / 1000 ) * 1000;

        antispamEnable = true;
        start();
        log.info( "Antispam started. Reject count " + rejectCount + " per " + rejectPerTime / 1000 + " sec. ban on " + banTime / 1000 + " sec." );
    }

    public void addReject( ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket request )
    {
        if( !antispamEnable )
        {
            return;
        }
        String key = getKey( request );
        RequestCounter counter = rejectCounters.get( key );
        if( counter == null )
        {
            // The counter receives rejectPerTime converted back to whole seconds, e.g. 120.
            counter = new RequestCounter( (int) ( rejectPerTime / 1000 ) );
            rejectCounters.put( key, counter );
        }
        counter.addRequestCount();
        // Reaching the limit starts the ban and drops the counter, so counting for that key starts
        // from zero after the ban ends.
        if( counter.getCount() >= rejectCount )
        {
            log.info( "Add to ban: " + key );
            banStartTimes.put( key, System.currentTimeMillis() );
            rejectCounters.remove( key );
        }

    }

    public boolean needBan( ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket request )
    {
        if( !antispamEnable )
        {
            return false;
        }
        long now = System.currentTimeMillis();
        String key = getKey( request );
        Long banStart = banStartTimes.get( key );
        // A key is banned while less than banTime ms have passed since its ban began; with a
        // 600000 ms ban started at t, a request at t + 599999 is still refused.
        return banStart != null && (now - banStart) < banTime;
    }

    @SuppressWarnings( "unchecked" )
    private String getKey( ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket packet )
    {
        StringBuilder key = new StringBuilder( 20 );
        for( RadiusAttributeInfo<?> attr : keyAttributes )
        {
            ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute<?> attrValue = packet.getAttribute( attr.vendor, attr.type );
            if( attrValue != null )
            {
                key.append( attrValue.toString() );
            }
            else
            {
                key.append( "null" );
            }
            key.append( '/' );
        }
        if( key.length() > 0 )
        {
            key.setLength( key.length() - 1 );
        }
        return key.toString();
    }

    @Override
    public void run()
    {
        while( working )
        {
            try
            {
                long now = System.currentTimeMillis();
                Set<String> keysForRemove = new HashSet<String>();
                for( Map.Entry<String, Long> me : banStartTimes.entrySet() )
                {
                    long banStart = me.getValue();
                    // Expired keys are collected first and removed after the scan; run uses ">"
                    // where needBan uses "<", so a ban exactly banTime old is ignored by needBan
                    // but kept until a later pass.
                    if( (now - banStart) > banTime )
                    {
                        keysForRemove.add( me.getKey() );
                    }
                }
                banStartTimes.keySet().removeAll( keysForRemove );

                keysForRemove.clear();
                for( Map.Entry<String, RequestCounter> me : rejectCounters.entrySet() )
                {
                    // A counter reporting zero is dropped, so idle keys do not stay in the map
                    // between passes.
                    if( me.getValue().getCount() == 0 )
                    {
                        keysForRemove.add( me.getKey() );
                    }
                }
                rejectCounters.keySet().removeAll( keysForRemove );

                if( log.isDebugEnabled() )
                {
                    log.debug( "Antispam ban size: " + banStartTimes.size() + "; reject stat size: " + rejectCounters.size() );
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            try
            {
                // The sleep lasts REVISE_PERIOD, one minute; an interrupt is swallowed and the
                // loop ends only when working turns false.
                sleep( REVISE_PERIOD );
            }
            catch( Exception e )
            {
            }
        }
    }

    public int getBanCount()
    {
        return banStartTimes.size();
    }

    public Collection<String> getBanList()
    {
        // Returns the live key view of the concurrent map, so it changes as bans are added or
        // expire, and removing from it lifts bans.
        return banStartTimes.keySet();
    }

    /**
     * Returns true only if the key was banned at the time of the call.
     */
    public boolean removeBan( final String key )
    {
        return banStartTimes.remove( key ) != null;
    }
}
