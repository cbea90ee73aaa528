package seltevo.billing.server.tariff.voice.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Географический код в дереве кодов карты зон: код, направление, зона карты и уровни; коды,
 * для которых он самый длинный префикс, - в subList (null у листа).
 */
public class GeographicCode
{
    private String code;
    private int destId;
    private String dest;
    private int zoneId;
    private String zone;
    private int startLevel;
    private int endLevel;
    private List<GeographicCode> subList;

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public int getDestId()
    {
        return destId;
    }

    public void setDestId(int destId)
    {
        this.destId = destId;
    }

    public String getDest()
    {
        return dest;
    }

    public void setDest(String dest)
    {
        this.dest = dest;
    }

    public int getZoneId()
    {
        return zoneId;
    }

    public void setZoneId(int zoneId)
    {
        this.zoneId = zoneId;
    }

    public String getZone()
    {
        return zone;
    }

    public void setZone(String zone)
    {
        this.zone = zone;
    }

    public int getStartLevel()
    {
        return startLevel;
    }

    public void setStartLevel(int startLevel)
    {
        this.startLevel = startLevel;
    }

    public int getEndLevel()
    {
        return endLevel;
    }

    public void setEndLevel(int endLevel)
    {
        this.endLevel = endLevel;
    }

    public List<GeographicCode> getSubList()
    {
        return subList;
    }

    public void addSubCode(GeographicCode code)
    {
        if (subList == null)
        {
            subList = new ArrayList<GeographicCode>();
        }
        subList.add(code);
    }
}
