/*
 * Holds a process-wide, in-memory index of contract address parameter rows and of house records,
 * loaded once from the database, and answers lookups against it without further queries. getCache
 * creates the single instance on first use, and the constructor reads both tables and routes each
 * row through addItem or addHouseItem into nested maps. findContract and findHouse only read those
 * maps, filtering each candidate entry by the optional criteria given. dropCache discards the
 * instance so that the next getCache call reloads everything.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class AddressParamCache
    extends BGLogger
{
    /**
     * Lock around the null check and creation in getCache, so two concurrent first calls do not
     * both run the loading constructor.
     */
    private final static Object mutex = new Object();
    
    private static volatile AddressParamCache cache;
    /**
     * The connection is used only when the instance is built; later calls return the existing
     * cache and ignore it.
     */
    public static AddressParamCache getCache(Connection con)
    {
        synchronized ( mutex )
        {
            if( cache == null )
            {
                cache = new AddressParamCache( con );
            }
        }
        return cache;
    }
    
    /**
     * Runs without the lock; callers already holding the old instance keep using it, and the next
     * getCache call loads a fresh copy.
     */
    public static final void dropCache()
    {
        cache = null;
    }
    
    /**
     * Keyed by hid, then by pid; each list holds one map per row with keys flat and cid and, when
     * present, room, pod and floor.
     */
    private Map<Integer, Map<Integer, List<Map<String, Object>>>> addressMap = new HashMap<Integer, Map<Integer,List<Map<String,Object>>>>();
    /**
     * Keyed by streetId; each map holds house and id and, when present, frac, areaId and
     * quarterId.
     */
    private Map<Integer, List<Map<String, Object>>> houseMap = new HashMap<Integer, List<Map<String,Object>>>();

    @SuppressWarnings("resource")
    private AddressParamCache( Connection con )
    {
        int paramCount=0;
        int houseCount=0;
        long time=System.currentTimeMillis();
        try
        {
            String query = "SELECT cid, pid, hid, flat, room, pod, floor FROM contract_parameter_type_2";
            PreparedStatement ps=con.prepareStatement( query );
            ResultSet rs=ps.executeQuery();
            while(rs.next())
            {
                addItem( rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getInt(6), rs.getInt(7) );
                paramCount++;
            }
            rs.close();
            ps.close();
            
            query = "SELECT id, streetid, areaid, quarterid, house, frac FROM address_house";
            ps=con.prepareStatement( query );
            rs=ps.executeQuery();
            while(rs.next())
            {
                addHouseItem( rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getString(6) );
                houseCount++;
            }
            rs.close();
            ps.close();
        }
        catch( Exception ex )
        {
            // The failure is logged and the instance is still created, holding whatever rows were
            // added before the error.
            logError(ex);
        }
        getLogger().debug( "Rebuild AddressParamCache on {} ms. ( {}/{} record )", System.currentTimeMillis() - time, paramCount, houseCount );
    }
    
    private void addItem( int cid, int pid, int hid, String flat, String room, int pod, int floor )
    {
        Map<Integer, List<Map<String, Object>>> params=addressMap.get( hid );
        if( params == null )
        {
            params = new HashMap<Integer, List<Map<String, Object>>>( 5, 0.9f );
            addressMap.put( hid, params );
        }
        
        List<Map<String, Object>> items=params.get( pid );
        if( items == null )
        {
            items = new ArrayList<Map<String,Object>>();
            params.put( pid, items );
        }
        
        Map<String, Object> itemMap=new HashMap<String, Object>( 5 );
        itemMap.put( "flat", flat );
        // An empty room, and a pod or floor of zero or less, are left out of the map, and
        // findContract relies on that absence when deciding matches.
        if( room != null && room.length() > 0 )
            itemMap.put( "room", room );
        if( pod > 0 )
            itemMap.put( "pod", pod );
        if( floor > 0 )
            itemMap.put( "floor", floor );
        itemMap.put( "cid", cid );
        
        items.add( itemMap );
    }
    
    private void addHouseItem( int id, int streetId, int areaId, int quarterId, int house, String frac )
    {
        List<Map<String, Object>> houses=houseMap.get( streetId );
        if( houses == null )
        {
            houses = new ArrayList<Map<String,Object>>();
            houseMap.put( streetId, houses );
        }
        
        Map<String, Object> itemMap=new HashMap<String, Object>( 5 );
        itemMap.put( "house", house );
        // frac is kept whenever it is non-null, even if empty; areaId and quarterId are kept only
        // when positive.
        if( frac != null )
            itemMap.put( "frac", frac );
        if( areaId > 0 )
            itemMap.put( "areaId", areaId );
        if( quarterId > 0 )
            itemMap.put( "quarterId", quarterId );
        itemMap.put( "id", id );
        
        houses.add( itemMap );
    }
    
    /**
     * Returns the cids of entries under house hid whose pid is in parameters, which must be
     * non-null, and that pass every given filter. A null flat or room, or a pod or floor below 1,
     * means no filter. For example, pod 2 with floor 0 accepts an entry with pod 2 or with no pod,
     * and rejects one with pod 3. Duplicate cids collapse, and an unknown hid yields an empty set.
     */
    public Set<Integer> findContract( int hid, String flat, String room, int pod, int floor, Set<Integer> parameters )
    {
        long time=System.currentTimeMillis();
        
        Set<Integer> result=new HashSet<Integer>();
        
        Map<Integer, List<Map<String, Object>>> params=addressMap.get( hid );
        if( params != null )
        {
            for( Map.Entry<Integer, List<Map<String, Object>>> me: params.entrySet() )
            {
                if( !parameters.contains( me.getKey() ) )
                    continue;
                for( Map<String, Object> itemMap: me.getValue() )
                {
                    Integer itemPod=(Integer)itemMap.get( "pod" );
                    Integer itemFloor=(Integer)itemMap.get( "floor" );
                    boolean flag=flat == null ? true : flat.equals( itemMap.get( "flat" ) );
                    // Because empty rooms are never stored, a non-null empty room matches no
                    // entry.
                    flag &= room == null ? true : room.equals( itemMap.get( "room" ) );
                    // itemPod is unboxed, so the comparison is by value; an entry without a pod
                    // passes any requested pod.
                    flag &= pod < 1 ? true : itemPod == null || itemPod == pod;
                    flag &= floor < 1 ? true : itemFloor == null || itemFloor == floor;
                    if( flag )
                        result.add( (Integer)itemMap.get( "cid" ) );
                }
            }
        }
        
        getLogger().debug( "FindContract on {} ms. ( {} record )", System.currentTimeMillis() - time, result.size() );
        
        return result;
    }
    
    /**
     * Returns the ids of houses on streetId that pass every given filter, in the same way as
     * findContract. A null frac, or a house, areaId or quarterId below 1, means no filter. An
     * entry lacking areaId or quarterId passes any requested value. A requested frac only matches
     * an equal stored frac, so entries loaded with a null frac are rejected.
     */
    public Set<Integer> findHouse( int streetId, int areaId, int quarterId, int house, String frac )
    {
        long time=System.currentTimeMillis();
        
        Set<Integer> result=new HashSet<Integer>();
        
        List<Map<String, Object>> houses=houseMap.get( streetId );
        if( houses != null )
        {
            for( Map<String, Object> itemMap: houses )
            {
                Integer itemHouse=(Integer)itemMap.get( "house" );
                Integer itemAreaId=(Integer)itemMap.get( "areaId" );
                Integer itemQuarterId=(Integer)itemMap.get( "quarterId" );
                boolean flag=frac == null ? true : frac.equals( itemMap.get( "frac" ) );
                flag &= house < 1 ? true : itemHouse == null || itemHouse == house;
                flag &= areaId < 1 ? true : itemAreaId == null || itemAreaId == areaId;
                flag &= quarterId < 1 ? true : itemQuarterId == null || itemQuarterId == quarterId;
                if( flag )
                    result.add( (Integer)itemMap.get( "id" ) );
            }
        }
        
        getLogger().debug( "FindHouse on {} ms. ( {} record )", System.currentTimeMillis() - time, result.size() );
        
        return result;
    }
}
