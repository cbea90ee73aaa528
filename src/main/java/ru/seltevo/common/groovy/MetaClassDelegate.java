package ru.seltevo.common.groovy;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.MetaClass;

/**
 * MetaClass, передающий все вызовы исходному MetaClass; подклассы перехватывают нужные вызовы
 * (например, вызовы методов внутри замыкания).
 */
public class MetaClassDelegate
	extends DelegatingMetaClass
{
	public MetaClassDelegate( MetaClass delegate )
	{
		super( delegate );
	}
}
