package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.util.Ranger;

/**
 * Объект (например, опция или спецификация продукта), связанный с другими такими же
 * объектами зависимостями и несовместимостями по их кодам.
 */
public interface Tied
{
	/**
	 * Коды объектов, без которых этот объект не может действовать.
	 */
	public Set<Integer> getDepends();

	/**
	 * Коды объектов, с которыми этот объект не может действовать одновременно.
	 */
	public Set<Integer> getIncompatible();

	/**
	 * Определяет для экземпляра T (например, опции договора) его тип D и код типа.
	 */
	public interface TieResolver<T, D extends Tied>
	{
		public D resolve( T t );

		public int resolveId( T t );

		public D resolve( Integer id );
	}

	/**
	 * Неразрешенные зависимости и несовместимости. Ключ - тип, у которого нарушено правило,
	 * значения - типы (или их коды, если тип не найден), от которых он зависит или с которыми
	 * несовместим.
	 */
	public static class TieUnresolvedException
		extends Exception
	{
		private static final long serialVersionUID = 1L;

		private final Map<Tied, Set<Object>> dependsUnresolved;
		private final Map<Tied, Set<Object>> incompatibleUnresolved;

		public TieUnresolvedException( Map<Tied, Set<Object>> dependsUnresolved, Map<Tied, Set<Object>> incompatibleUnresolved )
		{
			super( "Unresolved depends: " + dependsUnresolved + "; incompatible: " + incompatibleUnresolved );
			this.dependsUnresolved = dependsUnresolved != null ? dependsUnresolved : Collections.<Tied, Set<Object>>emptyMap();
			this.incompatibleUnresolved = incompatibleUnresolved != null ? incompatibleUnresolved : Collections.<Tied, Set<Object>>emptyMap();
		}

		public Map<? extends Tied, Set<Object>> getDependsUnresolved()
		{
			return dependsUnresolved;
		}

		public Map<? extends Tied, Set<Object>> getIncompatibleUnresolved()
		{
			return incompatibleUnresolved;
		}
	}

	/**
	 * Проверки добавления, удаления и закрытия экземпляров с учетом периодов их действия.
	 * 
	 * @param <T> тип экземпляра
	 * @param <D> тип, к которому относится экземпляр
	 */
	public static class Utils<T, D extends Tied>
	{
		private final TieResolver<T, D> resolver;
		private final Ranger<T, Date> ranger;

		public Utils( TieResolver<T, D> resolver, Ranger<T, Date> ranger )
		{
			this.resolver = resolver;
			this.ranger = ranger;
		}

		/**
		 * Проверка добавления item к списку действующих list: все зависимости item должны
		 * покрывать его период, и в течение периода не должно быть несовместимых экземпляров.
		 * 
		 * @param calendarField точность стыковки периодов (например, Calendar.MILLISECOND)
		 */
		public void checkAdd( List<T> list, T item, int calendarField )
			throws TieUnresolvedException
		{
			final List<T> others = without( list, item );
			final D type = resolver.resolve( item );
			final int typeId = resolver.resolveId( item );

			Map<Tied, Set<Object>> depends = new LinkedHashMap<>();
			Map<Tied, Set<Object>> incompatible = new LinkedHashMap<>();

			if( type != null )
			{
				if( type.getDepends() != null )
				{
					for( Integer dependId : type.getDepends() )
					{
						if( dependId == null || dependId == typeId )
						{
							continue;
						}
						if( !covered( others, dependId, item, calendarField ) )
						{
							put( depends, type, dependId );
						}
					}
				}

				for( T other : others )
				{
					if( !intersects( other, item ) )
					{
						continue;
					}
					int otherId = resolver.resolveId( other );
					D otherType = resolver.resolve( other );
					if( type.getIncompatible() != null && type.getIncompatible().contains( otherId ) )
					{
						put( incompatible, type, otherId );
					}
					else if( otherType != null && otherType.getIncompatible() != null && otherType.getIncompatible().contains( typeId ) )
					{
						put( incompatible, type, otherId );
					}
				}
			}

			if( depends.size() > 0 || incompatible.size() > 0 )
			{
				throw new TieUnresolvedException( depends, incompatible );
			}
		}

		/**
		 * Проверка удаления item из списка list: экземпляры, зависящие от типа item, должны
		 * оставаться покрытыми другими экземплярами этого типа.
		 */
		public void checkRemove( List<T> list, T item, int calendarField )
			throws TieUnresolvedException
		{
			checkDependents( without( list, item ), item, calendarField );
		}

		/**
		 * Проверка закрытия item датой close (период item уже изменен): экземпляры, зависящие
		 * от типа item, должны оставаться покрытыми экземплярами этого типа с учетом нового периода.
		 */
		public void checkClose( List<T> list, T item, Date close, int calendarField )
			throws TieUnresolvedException
		{
			List<T> remaining = without( list, item );
			remaining.add( item );
			checkDependents( remaining, item, calendarField );
		}

		private void checkDependents( List<T> remaining, T item, int calendarField )
			throws TieUnresolvedException
		{
			final int typeId = resolver.resolveId( item );
			Map<Tied, Set<Object>> depends = new LinkedHashMap<>();

			for( T other : remaining )
			{
				if( other == item )
				{
					continue;
				}
				D otherType = resolver.resolve( other );
				if( otherType == null || otherType.getDepends() == null || !otherType.getDepends().contains( typeId )
					|| resolver.resolveId( other ) == typeId )
				{
					continue;
				}
				if( !covered( remaining, typeId, other, calendarField ) )
				{
					put( depends, otherType, typeId );
				}
			}

			if( depends.size() > 0 )
			{
				throw new TieUnresolvedException( depends, null );
			}
		}

		private void put( Map<Tied, Set<Object>> map, D key, int id )
		{
			D value = resolver.resolve( id );
			map.computeIfAbsent( key, k -> new LinkedHashSet<>() ).add( value != null ? value : Integer.valueOf( id ) );
		}

		private List<T> without( List<T> list, T item )
		{
			List<T> result = new ArrayList<T>();
			if( list != null )
			{
				for( T t : list )
				{
					if( t != item && !t.equals( item ) )
					{
						result.add( t );
					}
				}
			}
			return result;
		}

		private boolean intersects( T a, T b )
		{
			Date aMin = ranger.getMinValue( a );
			Date aMax = ranger.getMaxValue( a );
			Date bMin = ranger.getMinValue( b );
			Date bMax = ranger.getMaxValue( b );
			return (aMax == null || bMin == null || !aMax.before( bMin ))
				&& (bMax == null || aMin == null || !bMax.before( aMin ));
		}

		/**
		 * Покрывают ли периоды экземпляров типа typeId из list период item.
		 */
		private boolean covered( List<T> list, int typeId, T item, int calendarField )
		{
			List<T> candidates = new ArrayList<T>();
			for( T t : list )
			{
				if( resolver.resolveId( t ) == typeId )
				{
					candidates.add( t );
				}
			}
			candidates.sort( ( a, b ) -> {
				Date da = ranger.getMinValue( a );
				Date db = ranger.getMinValue( b );
				if( da == null )
				{
					return db == null ? 0 : -1;
				}
				return db == null ? 1 : da.compareTo( db );
			} );

			final Date itemMin = ranger.getMinValue( item );
			final Date itemMax = ranger.getMaxValue( item );

			// точка, с которой период item еще не покрыт; null - с минус бесконечности
			Date from = itemMin;
			boolean fromInfinite = itemMin == null;
			for( T t : candidates )
			{
				Date min = ranger.getMinValue( t );
				Date max = ranger.getMaxValue( t );
				boolean startsInTime = min == null || (!fromInfinite && !min.after( from ));
				if( !startsInTime )
				{
					continue;
				}
				if( max == null )
				{
					return true;
				}
				if( fromInfinite || !max.before( from ) )
				{
					Date next = next( max, calendarField );
					if( itemMax != null && !itemMax.after( max ) )
					{
						return true;
					}
					from = next;
					fromInfinite = false;
				}
			}
			return false;
		}

		private static Date next( Date date, int calendarField )
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime( date );
			calendar.add( calendarField, 1 );
			return calendar.getTime();
		}
	}
}
