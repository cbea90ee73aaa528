package ru.seltevo.oss.kernel.entity.common.bean.enums;

/**
 * Вид спецификации сущности.
 */
public enum EntitySpecType
{
	ENTITY,
	CONTRACT,
	CONTRACT_OBJECT
}
