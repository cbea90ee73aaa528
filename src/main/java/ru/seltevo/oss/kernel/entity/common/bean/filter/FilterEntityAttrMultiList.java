package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

/**
 * Поиск по атрибуту-мультисписку: атрибут и набор кодов элементов.
 */
public class FilterEntityAttrMultiList
	extends FilterEntityAttrList
{
	public FilterEntityAttrMultiList()
	{
	}

	public FilterEntityAttrMultiList( int entitySpecAttrId, Set<Integer> valueIds )
	{
		super( entitySpecAttrId, valueIds );
	}
}
