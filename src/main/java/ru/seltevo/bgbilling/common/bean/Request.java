/*
 * Mutable bag of named request parameters with fluent setters that return this. Most setters skip
 * null or out-of-range values, so an unset parameter is just missing from the map. Numbers and
 * booleans are stored as strings ("1"/"0" for booleans), and period ends go to date1/date2 as
 * dd.MM.yyyy. The sendServerURL flag is kept apart from the map, and clear resets both.
 * addDirectory adds cache version tags to cache_directory.
 */
package ru.seltevo.bgbilling.common.bean;

import seltevo.billing.common.ModelItem;
import seltevo.billing.common.cache.CacheManagerClient;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;

public class Request
    implements Cloneable
{
    /**
     * Kept outside the data map, so keys and addAll do not include it.
     */
    private boolean sendServerURL = false;
    private Map<String, Object> data = new HashMap<String, Object>();

    public Request()
    {}
    
    protected Request( Map<String, Object> data)
    {
        // Uses the given map directly, so changes made through this Request and through the
        // caller's map affect the same entries.
        this.data = data;
    }
    
    public void setSendServerURL( boolean value)
    {
        sendServerURL = value;
    }

    public boolean isSendServerURL()
    {
        return sendServerURL;
    }

    public Request setModule( String value)
    {
        if( value != null)
            data.put("module", value);
        return this;
    }

    public Request setAction( String value)
    {
        if( value != null)
            data.put("action", value);
        return this;
    }

    public Request setModuleId( String value)
    {
        if( value != null)
            data.put("mid", value);
        return this;
    }

    public Request setModuleId( int value)
    {
        // Negative ids are ignored and 0 is allowed, unlike the int setContractId, which needs a
        // value above 0.
        if( value >= 0)
            setModuleId( String.valueOf( value));
        return this;
    }

    public Request setContractId( String value)
    {
        if( value != null)
            data.put("cid", value);
        return this;
    }

    public Request setContractId( int value)
    {
        // 0 and negative ids are ignored, so no "cid" key is added.
        if( value > 0)
            setContractId( String.valueOf( value));
        return this;
    }

    /**
     * Ставит номер индекса для отображения данных с указанного индекса таблицы
     *
     * @param pageIndex номер страницы таблицы
     */
    public Request setPageIndex( int pageIndex)
    {
        if( pageIndex >= 0)
            setAttribute( "pageIndex", pageIndex);
        return this;
    }

    /**
     * Ставит количество строк для отображения
     *
     * @param pageSize количество строк
     */
    public Request setPageSize( int pageSize)
    {
        if( pageSize >= 0)
            setAttribute( "pageSize", pageSize);
        return this;
    }

    public Request setPage( BGControlPanelPages panelPages)
    {
        setPageIndex( panelPages.getPageIndex());
        setPageSize( panelPages.getPageSize());
        return this;
    }

    public Request setPeriod( Period period)
    {
        // A null period or a null end leaves its key alone, so an earlier date1 or date2 value
        // stays.
        SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy");
        if( period != null)
        {
            if( period.getDateFrom() != null)
                setAttribute("date1", format.format( period.getDateFrom()));
            if( period.getDateTo() != null)
                setAttribute("date2", format.format( period.getDateTo()));
        }
        return this;
    }

    public Request setPeriod( PeriodWithTime period)
    {
        SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy");
        if( period != null)
        {
            if( period.getDateFrom() != null)
                setAttribute("date1", format.format( period.getDateFrom()));
            if( period.getDateTo() != null)
                setAttribute("date2", format.format( period.getDateTo()));
        }
        return this;
    }

    public Request setAttribute( String name, Object value)
    {
        // The value is stored as the object itself, unlike the int, long and boolean overloads,
        // which store strings.
        if( name != null && value != null)
            data.put( name, value);
        return this;
    }
    
    public Request setAttribute( String name, String value)
    {
        if( name != null && value != null)
            data.put( name, value);
        return this;
    }
    
    public Request setAttribute( String name, long value)
    {
        if( name != null)
            data.put( name, String.valueOf( value));
        return this;
    }
    
    public Request setAttribute( String name, int value)
    {
        if( name != null)
            data.put( name, String.valueOf( value));
        return this;
    }
    
    public Request setAttribute( String name, boolean value)
    {
        // True is stored as "1" and false as "0".
        if( name != null)
            data.put( name, (value) ? "1" : "0");
        return this;
    }
    
    public void clear()
    {
        data.clear();
        sendServerURL = false;
    }

    public Object getValue( String key)
    {
        return key != null ? data.get( key) : null;
    }

    public Set<String> keys()
    {
        return data.keySet();
    }

    @Override
    public Object clone()
    {
        // Copies the entries into a new map with shallow values. sendServerURL is not copied, so
        // the copy starts with false.
        Request request = new Request();
        for( String key : data.keySet())
            request.setAttribute( key, data.get( key));
        return request;
    }

    public void addAll( Map<String, Object> params)
    {
        // Goes around the null checks of setAttribute and can store null keys or values.
        data.putAll(params);
    }

    public void addDirectory( String key)
    {
        String directory = (String)data.get("cache_directory");
        if( directory == null)
            directory = "";
        // Adds "key:version;" to the existing text, so "a:3;" plus key "b" at version 7 gives
        // "a:3;b:7;".
        data.put("cache_directory", directory + key + ":" + String.valueOf( CacheManagerClient.getCacheManager().getVersion(key)) + ";");
    }

    public void addModel(ModelItem item) {
        // Copies each allowed key from the model, and null values are skipped by setAttribute.
        for (String key : item.getAllowKeys())
            setAttribute(key, item.getValue(key));
    }
}
