package ru.seltevo.oss.kernel.entity.common.bean;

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

	public Map<Integer, List<Integer>> getValue()
	{
		return value;
	}

	public void setValue( Map<Integer, List<Integer>> value )
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value != null ? value.toString() : "";
	}
}
