package ru.seltevo.oss.kernel.entity.common.bean.enums;

/**
 * Владелец адресного параметра: параметр договора, параметр объекта, атрибут сущности или
 * параметр нового договора (в мастере создания).
 */
public enum EntityType
{
	CONTRACT_PARAMETER,
	OBJECT_PARAMETER,
	ATTRIBUTE_PARAMETER,
	NEW_CONTRACT_PARAMETER
}
