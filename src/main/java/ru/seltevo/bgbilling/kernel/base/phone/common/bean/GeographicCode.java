package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.TreeNode;

/**
 * Географический код (префикс номера) с направлением и уровнями начала/окончания; более длинные
 * коды, начинающиеся с этого, - дочерние. У корня код пустой.
 */
public class GeographicCode
    implements TreeNode<GeographicCode>
{
    private String code;
    private String destination;
    private int destinationId;
    private int startLevel;
    private int endLevel;
    private List<GeographicCode> children;

    public String getCode()
    {
        return code;
    }

    public void setCode( String code )
    {
        this.code = code;
    }

    public String getDestination()
    {
        return destination;
    }

    public void setDestination( String destination )
    {
        this.destination = destination;
    }

    public int getDestinationId()
    {
        return destinationId;
    }

    public void setDestinationId( int destinationId )
    {
        this.destinationId = destinationId;
    }

    public int getStartLevel()
    {
        return startLevel;
    }

    public void setStartLevel( int startLevel )
    {
        this.startLevel = startLevel;
    }

    public int getEndLevel()
    {
        return endLevel;
    }

    public void setEndLevel( int endLevel )
    {
        this.endLevel = endLevel;
    }

    /**
     * Дочерние коды или null у листа.
     */
    @Override
    public List<GeographicCode> getChildren()
    {
        return children;
    }

    public void addChild( GeographicCode child )
    {
        if( children == null )
        {
            children = new ArrayList<>();
        }
        children.add( child );
    }

    @Override
    public String toString()
    {
        return code;
    }
}
