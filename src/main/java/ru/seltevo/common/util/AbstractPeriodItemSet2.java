package ru.seltevo.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Sorted array of periods kept copy-on-write: add, update and remove never touch entries and
 * return a new array that the subclass must wrap in a new set.
 */
public abstract class AbstractPeriodItemSet2<I extends AbstractPeriodItemSet2.PeriodItem> extends BGLogger
{
	
	/** 
	 * Элементы упорядочены по дате начала действия 
	 */
	protected final I[] entries;
	
	public static class PeriodItem
	{
		/** начало интервалв */
		public final long timeFrom;
		
		/** конец интервалв */
		public final long timeTo;
		
		public PeriodItem( Date timeFrom, Date timeTo )
		{
			// A timeFrom of 0 means "no start". A null Date maps to it, and so does the epoch
			// itself.
			this.timeFrom = timeFrom != null ? timeFrom.getTime() : 0;
			// The stored end is inclusive, so one millisecond is taken off the exclusive Date end.
			// For example, an end of 10:00:00.000 is stored as 09:59:59.999. A value of 0 means
			// "no end".
			this.timeTo = timeTo != null ? timeTo.getTime() - 1 : 0;
			
			// Bounds are expected on whole seconds: the start at .000 and the inclusive end at
			// .999.
			assert this.timeFrom % 1000 == 0;
			assert this.timeTo == 0 || this.timeTo % 1000 == 999;
		}

		/**
		 * Unlike the Date constructor, this one takes the end as already inclusive and stores it
		 * unchanged.
		 */
		public PeriodItem( long timeFrom, long timeTo )
		{
			assert timeFrom % 1000 == 0;
			assert timeTo == 0 || timeTo % 1000 == 999;
			
			this.timeFrom = timeFrom;
			this.timeTo = timeTo;
		}
		
		public StringBuilder toString( final StringBuilder sb )
		{
			return sb.append( timeFrom == 0 ? "null" : TimeUtils.format( new Date( timeFrom ), "dd.MM.yyyy HH:mm:ss.S" ) )
					.append( " - " ).append( timeTo == 0 ? "null" : TimeUtils.format( new Date( timeTo ), "dd.MM.yyyy HH:mm:ss.S" ) );
		}

		@Override
		public boolean equals( Object obj )
		{
			// Equality looks only at the two bounds, so any fields a subclass adds are ignored.
			final PeriodItem other = (PeriodItem)obj;
			return other.timeFrom == this.timeFrom && other.timeTo == this.timeTo;
		}
	}
	
	protected AbstractPeriodItemSet2( final List<I> entryList )
	{
		this.entries = entryList.toArray( newArray( entryList.size() ) );
	}
	
	protected AbstractPeriodItemSet2( final I[] entries )
	{
		// The array is used as given and must already be sorted by timeFrom.
		this.entries = entries;
	}

	/**
	 * Must return an array of the concrete item type with exactly this length, because toArray and
	 * the copy methods fill it index by index.
	 */
	protected abstract I[] newArray( int length );

	/**
	 * Used by update and remove to find the item to replace or drop. The default matches on both
	 * bounds.
	 */
	protected boolean isCoincide( final I item, final I other )
	{
		return other.timeFrom == item.timeFrom && other.timeTo == item.timeTo;
	}

	private final static Comparator<PeriodItem> timeFromComparator = new Comparator<PeriodItem>()
	{
		@Override
		public int compare( PeriodItem o1, PeriodItem o2 )
		{
			// Orders by start only, so an open start (0) sorts first. The sign is folded to -1, 0
			// or 1.
			long c = o1.timeFrom - o2.timeFrom;
			return c > 0 ? 1 : (c < 0 ? -1 : 0); 
		}
	};

	/**
	 * Добавление периода
	 * @param newItem
	 * @return
	 */
	@SuppressWarnings( "unchecked" )
	protected I[] add( final I newItem )
	{
		// If items with the same start exist, binarySearch returns one of them and the new item
		// goes right after it. That is not always after the last of them.
		int index = Arrays.binarySearch( entries, newItem, timeFromComparator );
		
		// A negative result encodes the insertion point, for example -3 means insert at 2.
		if( index < 0 )
			index = -index - 1;
		else 
			index++;
		
		// создаем новый список
		final I[] newEntries = newArray( entries.length + 1 );
		
		System.arraycopy( entries, 0, newEntries, 0, index );
		newEntries[index] = newItem;
		System.arraycopy( entries, index, newEntries, index + 1, entries.length - index );

		return newEntries;
	}
	
	/**
	 * Обновление существующего либо добавленеи нового периода
	 * @param value
	 * @return
	 */
	@SuppressWarnings( "unchecked" )
	protected I[] update( final I value )
	{
		// Only the first coincident item is replaced, and it stays at the same position. With the
		// default isCoincide the start is unchanged, so the order stays valid.
		final int size = entries.length;
		for( int i = 0; i < size; i++ )
		{
			I item = entries[i];
			if( isCoincide( item, value ) )
			{
				// создаем новый список
				I[] newEntries = newArray( entries.length );
				System.arraycopy( entries, 0, newEntries, 0, entries.length );
				
				newEntries[i] = value;

				return newEntries;
			}
		}
		// If nothing coincides, the value is inserted in start order.
		return add( value );
	}
	
	/**
	 * Удаление периода
	 * @param value
	 * @return
	 */
	@SuppressWarnings( "unchecked" )
	protected I[] remove( final I value )
	{
		final int size = entries.length;
		for( int i = 0; i < size; i++ )
		{
			I item = entries[i];
			if( isCoincide( item, value ) )
			{
				// Only the first coincident item is dropped.
				I[] newEntries = newArray( entries.length - 1 );
				System.arraycopy( entries, 0, newEntries, 0, i );
				System.arraycopy( entries, i + 1, newEntries, i, entries.length - (i + 1) );
				return newEntries;
			}
		}
		// If nothing matched, the same array instance is returned.
		return entries;
	}

    /**
     * Получение элемента, действующего в указанный момент времени
     *
     * @param millis время, на которое надо узнать элемент
     * @return элемент, действующий в заданный момент, или {@code null}
     */
    public I get( final long millis )
    {
        final int size = entries.length;
        for( int i = 0; i < size; i++ )
        {
        	I item = entries[i];
            // Scans in start order and returns the earliest-starting item that covers millis. A
            // bound of 0 is open.
            if( (item.timeFrom <= millis || item.timeFrom == 0) && (item.timeTo >= millis || item.timeTo == 0) )
                return item;
        }

        return null;
    }
	
    public int size()
    {
    	return entries.length;
    }

    public I item( final int i )
    {
    	return entries[i];
    }

    /**
     * Проверяет попадание некоторой даты в период элемента
     * 
     * @param item элемент, период которого проверяется (0 на границе - не ограничен)
     * @param time время для проверки
     * 
     * @return <code>true</code> если попадает
     */
    protected boolean containsMillis( final I item, final long time )
    {
    	return ((item.timeFrom == 0 || item.timeFrom <= time) &&
    			(item.timeTo == 0 || time <= item.timeTo));
    }

    /**
     * Проверяет попадание в период ТП с заданными идентификаторами
     * 
     * @param time время для проверки
     * @param set Set идентификаторы ТП
     * 
     * @return <code>true</code> если попадает
     */
    protected boolean contains( final Function<I, Integer> converter, final Date time, Set<Integer> set )
    {
    	// time must not be null.
    	return contains( converter, time.getTime(), set );
    }

    /**
     * Проверяет попадание в период ТП с заданными идентификаторами
     * 
     * @param time время для проверки
     * @param ids Set идентификаторы ТП
     * 
     * @return <code>true</code> если попадает
     */
    protected boolean contains( final Function<I, Integer> converter, final long time, final Set<Integer> ids )
    {
    	final int size = entries.length;
    	for( int i = 0; i < size; i++ )
        {
        	I item = entries[i];
            if( ids.contains( converter.apply( item ) ) && containsMillis( item, time ) )
            	return true;
        }
    	return false;
    }

    /**
     * Проверяет попадание в период всех ТП с заданными идентификаторами
     * 
     * @param time время для проверки
     * @param ids Set идентификаторы ТП
     * 
     * @return <code>true</code> если попадает
     */
    protected boolean containsAll( final Function<I, Integer> converter, final Date time, final Set<Integer> ids )
    {
    	return containsAll( converter, time.getTime(), ids );
    }

    /**
     * Проверяет попадание в период всех ТП с заданными идентификаторами
     * 
     * @param time время для проверки
     * @param ids Set идентификаторы ТП
     * 
     * @return <code>true</code> если попадает
     */
    protected boolean containsAll( final Function<I, Integer> converter, final long time, final Set<Integer> ids )
    {
    	// Works on a copy so the caller's set is left as is. An empty ids set gives true.
    	Set<Integer> set = new HashSet<Integer>( ids );
    	final int size = entries.length;
    	for( int i = 0; i < size; i++ )
        {
        	I item = entries[i];
            if( containsMillis( item, time ) )
            {
            	set.remove( converter.apply( item ) );
            }
        }
    	return set.size() == 0;
    }

	/**
	 * Получение списка ID ТП для указанного диапазона времени
	 * @param timeFrom
	 * @param timeTo
	 * @return
	 */
	protected Set<Integer> ids( final Function<I, Integer> converter, final Date timeFrom, final Date timeTo )
	{
		// Both dates must be non-null.
		return ids( converter, timeFrom.getTime(), timeTo.getTime() );
	}
	
	/**
	 * Получение списка ID ТП для указанного диапазона времени
	 * @param millisFrom
	 * @param millisTo
	 * @return
	 */
	protected Set<Integer> ids( final Function<I, Integer> converter, final long millisFrom, final long millisTo )
	{
		// The result is either a new mutable set or the shared immutable empty set, so callers
		// must not add to it.
		if( entries.length == 0 )
			return Collections.emptySet();
		
		Set<Integer> options = new HashSet<>( 4 );
		final int size = entries.length;
		for( int i = 0; i < size; i++ )
		{
			I item = entries[i];
			
			if( RangeUtils.intersects( item.timeFrom, item.timeTo, millisFrom, millisTo ) )
				options.add( converter.apply( item ) );
		}
		
		if( options.size() > 0 )
			return options;
		else
			return Collections.emptySet();
	}
	
	/**
	 * запрос сета ид-ов с условием на действиие в указанную дату
	 * @param converter
	 * @param millis
	 * @return
	 */
	protected Set<Integer> ids( final Function<I, Integer> converter, final long millis )
	{
		if( entries.length == 0 )
			return Collections.emptySet();
		
		Set<Integer> result = new HashSet<Integer>( 8 );
		// Fills the new set through the overload that adds to a caller-supplied set.
		ids( converter, millis, result );
		
		if( result.size() > 0 )
			return result;
		else
			return Collections.emptySet();
	}

	/**
	 * запрос сета ид-ов с условием на действиие в указанную дату
	 * @param converter
	 * @param millis
	 * @param result
	 */
	protected void ids( final Function<I, Integer> converter, final long millis, final Set<Integer> result )
	{
		// Adds to result without clearing it first, so ids collect across calls.
		final int size = entries.length;
		for( int i = 0; i < size; i++ )
		{
			I item = entries[i];
			// TODO FIXME: проверить возможно ли интервал = {null, null}
			if( (item.timeFrom <= millis || item.timeFrom == 0) && (item.timeTo >= millis || item.timeTo == 0) )
				result.add( converter.apply( item ) );
		}
	}

	/**
	 * запрос сета ид-ов с условием на действиие в указанную дату и проверки условия
	 * @param converter
	 * @param predicate
	 * @param millis
	 * @param result
	 */
	protected void ids( final Function<I, Integer> converter, final Predicate<I> predicate, final long millis, final Set<Integer> result )
	{
		// A null predicate means no filtering.
		if( predicate != null )
		{
			final int size = entries.length;
			for( int i = 0; i < size; i++ )
			{
				I item = entries[i];
				// TODO FIXME: проверить возможно ли интервал = {null, null}
				if( (item.timeFrom <= millis || item.timeFrom == 0) && (item.timeTo >= millis || item.timeTo == 0) )
					if( predicate.test( item ) )
						result.add( converter.apply( item ) );
			}
		}
		else
		{
			ids( converter, millis, result );
		}
	}

	/**
	 * Построение карты по интервалу [timeFrom, timeTo]
	 * @param converter
	 * @param timeFrom - время начала диапазона (в милисекундах), открытая граница
	 * @param timeTo - время окончания диапазона (в милисекундах), открытая граница
	 * @return
	 */
	protected Map<Integer, I> map( final Function<I, Integer> converter, final long timeFrom, final long timeTo )
	{
		if( entries.length == 0 )
			return Collections.emptyMap();
		
		// When several intersecting items map to the same id, the one starting latest wins,
		// because the loop runs in start order.
		Map<Integer, I> result = new HashMap<>( 4 );
		final int size = entries.length;
		for( int i = 0; i < size; i++ )
		{
			I item = entries[i];
			
			// TODO FIXME: проверить возможно ли интервал = {null, null}
			if( RangeUtils.intersects( item.timeFrom, item.timeTo, timeFrom, timeTo ) )
				result.put( converter.apply( item ), item );
		}

		if( result.size() > 0 )
			return result;
		else
			return Collections.emptyMap();
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		final int size = entries.length;
		for( int i = 0; i < size; i++ )
		{
			I item = entries[i];
			// Prints one line per item in start order.
			item.toString( result ).append( '\n' );
		}
		return result.toString();
	}
}
