package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Значение атрибута "Обслуживающий персонал": код персоны - список кодов адресных атрибутов.
 */
public class EntityAttrServicingPerson
	extends EntityAttr
{
	private Map<Integer, List<Integer>> value = new HashMap<>();

	public EntityAttrServicingPerson()
	{
	}

	public EntityAttrServicingPerson( int entityId, int entitySpecAttrId, Map<Integer, List<Integer>> value )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
	}

	@XmlJavaTypeAdapter( ValueAdapter.class )
	public Map<Integer, List<Integer>> getValue()
	{
		return value;
	}

	public void setValue( Map<Integer, List<Integer>> value )
	{
		this.value = value;
	}

	/**
	 * JAXB не передаёт Map со списками: значение идёт как список пар "код персоны - коды адресных атрибутов".
	 */
	public static class ValueAdapter
		extends XmlAdapter<ValueAdapter.Entries, Map<Integer, List<Integer>>>
	{
		public static class Entries
		{
			@XmlElement( name = "entry" )
			public List<Entry> entries = new ArrayList<>();
		}

		public static class Entry
		{
			@XmlAttribute
			public int key;
			@XmlElement( name = "value" )
			public List<Integer> values = new ArrayList<>();
		}

		@Override
		public Map<Integer, List<Integer>> unmarshal( Entries v )
		{
			Map<Integer, List<Integer>> result = new HashMap<>();
			v.entries.forEach( e -> result.put( e.key, e.values ) );
			return result;
		}

		@Override
		public Entries marshal( Map<Integer, List<Integer>> v )
		{
			Entries result = new Entries();
			v.forEach( ( key, values ) -> {
				Entry e = new Entry();
				e.key = key;
				e.values = values;
				result.entries.add( e );
			} );
			return result;
		}
	}

	@Override
	public String toString()
	{
		return value != null ? value.toString() : "";
	}
}
