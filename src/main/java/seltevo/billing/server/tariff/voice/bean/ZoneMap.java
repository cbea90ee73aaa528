/*
 * Holds a numbered, titled zone map that can also carry its list of items, built either through
 * setters or through a one-shot builder.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

public class ZoneMap extends IdTitle
{
    /**
     * Stays null until it is set. Maps read by ZoneMapManager.getFromRS carry only an id and a
     * title.
     */
    private List<ZoneMapItem> itemList;

    /**
     * @return the itemList
     */
    public List<ZoneMapItem> getItemList()
    {
        return itemList;
    }

    /**
     * @param itemList the itemList to set
     */
    public void setItemList(List<ZoneMapItem> itemList)
    {
        this.itemList = itemList;
    }
    
    public static ZoneMap.Builder builder() {
        return new ZoneMap.Builder();
    }
    
    public static class Builder
    {
        private ZoneMap zoneMap;
        
        private Builder()
        {
            this.zoneMap = new ZoneMap();
        }
        
        public Builder setId(int id)
        {
            zoneMap.id = id;
            return this;
        }

        public Builder setTitle(String title)
        {
            zoneMap.title = title;
            return this;
        }
        
        public Builder setItemList(List<ZoneMapItem> itemList)
        {
            zoneMap.itemList = itemList;
            return this;
        }
        
        /**
         * The finally clears the builder's reference after the map is returned, so the builder
         * cannot change the built map. A second build returns null, and any setter called after
         * build throws NullPointerException.
         */
        public ZoneMap build()
        {
            try 
            {
                return zoneMap;
            } finally {
                zoneMap = null;
            }
        }
    }
}
