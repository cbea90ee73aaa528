package seltevo.billing.server.tariff.voice.bean;

/**
 * Элемент карты зон: географический код в карте, его зона и уровни начала/окончания.
 */
public class ZoneMapItem
{
    private int mapId;
    private String gCode;
    private int zoneId;
    private int levelStart;
    private int levelEnd;

    public int getMapId()
    {
        return mapId;
    }

    public void setMapId(int mapId)
    {
        this.mapId = mapId;
    }

    public String getGCode()
    {
        return gCode;
    }

    public void setGCode(String gCode)
    {
        this.gCode = gCode;
    }

    public int getZoneId()
    {
        return zoneId;
    }

    public void setZoneId(int zoneId)
    {
        this.zoneId = zoneId;
    }

    public int getLevelStart()
    {
        return levelStart;
    }

    public void setLevelStart(int levelStart)
    {
        this.levelStart = levelStart;
    }

    public int getLevelEnd()
    {
        return levelEnd;
    }

    public void setLevelEnd(int levelEnd)
    {
        this.levelEnd = levelEnd;
    }
}
