/*
 * Base entity keyed by an int id. The id is mapped as the JPA identifier and is written to XML
 * only through the getter, as an id attribute. Equality and hash code depend only on the exact
 * class and the id, so subclasses with extra fields still compare by id. Static helpers turn
 * lists, arrays and collections of such objects into id-keyed maps, id sets and id lists.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import javax.persistence.Column;

@XmlType(name = "id")
public class Id implements Serializable, Idable
{
    /**
     * Идентификатор объекта.
     */
    @javax.persistence.Id
    @XmlTransient
    protected int id;

    /**
     * Конструктор по умолчанию.
     */
    public Id()
    {
    }

    /**
     * Конструктор с идентификатором объекта.
     * 
     * @param id
     *            идентификатор объекта
     */
    protected Id(int id)
    {
        this.id = id;
    }

    @Override
    @XmlAttribute
    @Column(name = "id")
    public int getId()
    {
        return id;
    }

    @Column(name = "id") 
    public Id setId(int value)
    {
        id = value;
        return this;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an Id and an IdTitle with the same id are not equal, while
        // two IdTitle objects with id 1 and different titles are equal.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        if (id != ((Id) obj).id)
            return false;
        return true;
    }

    /**
     * Создает новый HashMap из списка элементов. В качестве ключа используется идентификатор объекта.
     */
    public static <K extends Id> Map<Integer, K> newMap(List<K> list)
    {
        // A later element overwrites an earlier one with the same id, so ids 4 and 4 keep only the
        // second object; the extra 10 slots add headroom to the starting capacity.
        Map<Integer, K> result = new HashMap<Integer, K>(list.size() + 10);
        // Random-access lists are walked by index instead of an iterator; both paths fill the map
        // the same way.
        if (list instanceof RandomAccess)
        {
            K k;
            int size = list.size();
            for (int i = 0; i < size; i++)
            {
                k = list.get(i);
                result.put(k.getId(), k);
            }
        }
        else
        {
            for (K k : list)
            {
                result.put(k.getId(), k);
            }
        }
        return result;
    }

    /**
     * Создается набор идентификаторов объектов.
     */
    public static <K extends Id> Set<Integer> newIdSet(K[] list)
    {
        // Duplicate ids collapse, so objects with ids 3, 3 and 5 give the set {3, 5}.
        Set<Integer> result = new HashSet<Integer>(list.length);
        K k;
        int size = list.length;
        for (int i = 0; i < size; i++)
        {
            k = list[i];
            result.add(k.getId());
        }
        return result;
    }

    /**
     * Создается набор идентификаторов объектов.
     */
    public static Set<Integer> newIdSet(Collection<? extends Id> list)
    {
        Set<Integer> result = new HashSet<Integer>(list.size());
        for (Id k : list)
        {
            result.add(k.getId());
        }
        return result;
    }

    /**
     * Создается набор из идентификатора одного объекта.
     */
    public static <K extends Id> Set<Integer> newIdSet(K entity)
    {
        Set<Integer> result = new HashSet<Integer>(1);
        result.add(entity.getId());
        return result;
    }

    /**
     * Создается набор идентификаторов объектов.
     */
    public static Set<Integer> newIdSet(List<? extends Id> list)
    {
        // Because this overload exists beside the Collection one, a List argument picks it and can
        // use the indexed loop.
        Set<Integer> result = new HashSet<Integer>(list.size());
        if (list instanceof RandomAccess)
        {
            Id k;
            int size = list.size();
            for (int i = 0; i < size; i++)
            {
                k = list.get(i);
                result.add(k.getId());
            }
        }
        else
        {
            for (Id k : list)
            {
                result.add(k.getId());
            }
        }
        return result;
    }

    /**
     * Создается список идентификаторов.
     */
    public static List<Integer> newIdList(Collection<? extends Id> list)
    {
        // Unlike newIdSet, keeps duplicates and the collection's iteration order.
        List<Integer> result = new ArrayList<Integer>(list.size());
        for (Id k : list)
        {
            result.add(k.getId());
        }
        return result;
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("id=").append(getId()).toString();
    }

    public void copyTo(Id id)
    {
        // Copies only the id; IdTitle.copyTo adds the title on top of this.
        id.setId(this.id);
    }
}
