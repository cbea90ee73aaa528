package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

/**
 * Префикс карты стоимостей: код, цена, название, комментарий, направление (из географических
 * кодов) и более длинные префиксы, начинающиеся с этого кода (дочерние элементы). У корня код
 * пустой.
 */
public class CostMapItem
    extends Id
    implements TreeNode<CostMapItem>
{
    private String code;
    private BigDecimal cost;
    private String title;
    private String comment;
    private String destination;
    private int destinationId;
    private List<CostMapItem> children;

    public String getCode()
    {
        return code;
    }

    public void setCode( String code )
    {
        this.code = code;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public void setCost( BigDecimal cost )
    {
        this.cost = cost;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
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

    /**
     * Дочерние элементы или null у листа.
     */
    @Override
    public List<CostMapItem> getChildren()
    {
        return children;
    }

    public void addChild( CostMapItem child )
    {
        if( children == null )
        {
            children = new ArrayList<>();
        }
        children.add( child );
    }

    /**
     * Элемент поддерева с кодом, в точности равным code, или null.
     */
    public CostMapItem findCode( String code )
    {
        CostMapItem[] path = findCodePath( code );
        if( path.length > 0 && code.equals( path[path.length - 1].getCode() ) )
        {
            return path[path.length - 1];
        }
        return null;
    }

    /**
     * Путь от этого элемента до самого длинного префикса номера number (включительно); пустой
     * массив, если ни один дочерний префикс не подходит.
     */
    public CostMapItem[] findCodePath( String number )
    {
        List<CostMapItem> path = new ArrayList<>();
        if( number != null )
        {
            CostMapItem node = this;
            path.add( node );
            while( node.children != null )
            {
                CostMapItem next = null;
                for( CostMapItem child : node.children )
                {
                    if( child.code != null && number.startsWith( child.code ) )
                    {
                        next = child;
                        break;
                    }
                }
                if( next == null )
                {
                    break;
                }
                path.add( node = next );
            }
        }
        return path.size() > 1 ? path.toArray( new CostMapItem[path.size()] ) : new CostMapItem[0];
    }

    @Override
    public String toString()
    {
        return code;
    }
}
