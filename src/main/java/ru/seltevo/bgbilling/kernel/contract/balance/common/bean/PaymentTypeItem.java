package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.common.model.TreeNode;

/**
 * Узел дерева типов платежей или расходов (тип расхода в дереве представлен тем же узлом).
 */
public class PaymentTypeItem
    extends PaymentType
    implements TreeNode<PaymentTypeItem>
{
    private List<PaymentTypeItem> children = new ArrayList<>();

    public PaymentTypeItem()
    {
        super();
    }

    public PaymentTypeItem( BalanceBaseType type )
    {
        super( type.getId(), type.getTitle(), type.getType(), type.getEditable(), type.getParentId() );
    }

    @Override
    @XmlElementWrapper( name = "children" )
    @XmlElement( name = "item" )
    public List<PaymentTypeItem> getChildren()
    {
        return children;
    }

    public void setChildren( List<PaymentTypeItem> children )
    {
        this.children = children;
    }

    public void addChild( PaymentTypeItem child )
    {
        if( children == null )
        {
            children = new ArrayList<>();
        }
        children.add( child );
    }

    public void removeChild( PaymentTypeItem child )
    {
        if( children != null )
        {
            children.remove( child );
        }
    }

    /**
     * Нет дочерних узлов.
     */
    public boolean isEmpty()
    {
        return children == null || children.isEmpty();
    }

    /**
     * Сортировка дочерних узлов (рекурсивно) по названию: сначала группы, затем элементы.
     */
    public void sortByTitle()
    {
        if( children == null )
        {
            return;
        }
        children.sort( Comparator.comparingInt( ( PaymentTypeItem a ) -> -a.getType() )
            .thenComparing( a -> a.getTitle() == null ? "" : a.getTitle(), String.CASE_INSENSITIVE_ORDER ) );
        for( PaymentTypeItem child : children )
        {
            child.sortByTitle();
        }
    }

    /**
     * Путь от этого узла до узла с кодом id (включительно) или путь из одного этого узла,
     * если такой узел не найден.
     */
    public Object[] findCodePath( int id )
    {
        List<PaymentTypeItem> path = new ArrayList<>();
        if( !findPath( id, path ) )
        {
            path.clear();
            path.add( this );
        }
        return path.toArray();
    }

    private boolean findPath( int id, List<PaymentTypeItem> path )
    {
        path.add( this );
        if( getId() == id )
        {
            return true;
        }
        if( children != null )
        {
            for( PaymentTypeItem child : children )
            {
                if( child.findPath( id, path ) )
                {
                    return true;
                }
            }
        }
        path.remove( path.size() - 1 );
        return false;
    }

    @Override
    public String toString()
    {
        return getTitle();
    }
}
