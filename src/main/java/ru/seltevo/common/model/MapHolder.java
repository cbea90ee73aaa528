package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;
import java.util.Map;

/**
 * Обертка над Map для передачи через веб-сервисы (JAXB не умеет Map как параметр/результат).
 */
@XmlType(name = "mapHolder")
@XmlAccessorType(XmlAccessType.FIELD)
public class MapHolder<K, V>
{
	private Map<K, V> map;

	public MapHolder()
	{
		this.map = new HashMap<K, V>();
	}

	public MapHolder( Map<K, V> map )
	{
		this.map = map;
	}

	public Map<K, V> getMap()
	{
		return map;
	}

	public void setMap( Map<K, V> map )
	{
		this.map = map;
	}

	@Override
	public String toString()
	{
		return String.valueOf( map );
	}
}
