package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Слияние двух списков разных типов в одну последовательность, упорядоченную по значению,
 * которое подкласс получает из элементов каждого списка.
 * Элементы с равными значениями выдаются сначала из первого списка. Значение null считается
 * меньше любого другого.
 * 
 * @param <A> тип элементов первого списка
 * @param <B> тип элементов второго списка
 * @param <V> тип значения для сортировки
 */
public abstract class Sorter<A, B, V extends Comparable<? super V>>
{
	private final List<A> first;
	private final List<B> second;
	private final boolean ascending;

	private int firstIndex = 0;
	private int secondIndex = 0;

	/**
	 * @param first первый список
	 * @param second второй список
	 * @param ascending true - по возрастанию, false - по убыванию
	 */
	public Sorter( List<A> first, List<B> second, boolean ascending )
	{
		this.ascending = ascending;
		this.first = first != null ? new ArrayList<A>( first ) : new ArrayList<A>();
		this.second = second != null ? new ArrayList<B>( second ) : new ArrayList<B>();

		this.first.sort( Comparator.comparing( this::getFirstValue, this::compare ) );
		this.second.sort( Comparator.comparing( this::getSecondValue, this::compare ) );
	}

	public abstract V getFirstValue( A a );

	public abstract V getSecondValue( B b );

	private int compare( V v1, V v2 )
	{
		int result;
		if( v1 == null )
		{
			result = v2 == null ? 0 : -1;
		}
		else if( v2 == null )
		{
			result = 1;
		}
		else
		{
			result = v1.compareTo( v2 );
		}
		return ascending ? result : -result;
	}

	public boolean hasNext()
	{
		return firstIndex < first.size() || secondIndex < second.size();
	}

	/**
	 * Следующий элемент (типа A или B) или null, если элементов больше нет.
	 */
	public Object getNext()
	{
		if( firstIndex < first.size() )
		{
			A a = first.get( firstIndex );
			if( secondIndex < second.size() )
			{
				B b = second.get( secondIndex );
				if( compare( getFirstValue( a ), getSecondValue( b ) ) > 0 )
				{
					secondIndex++;
					return b;
				}
			}
			firstIndex++;
			return a;
		}
		else if( secondIndex < second.size() )
		{
			return second.get( secondIndex++ );
		}
		return null;
	}
}
