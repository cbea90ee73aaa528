package ru.seltevo.bgbilling.common.bean.emuns;

/**
 * Тип сущности, к которой относится объект (например, отложенная задача);
 * хранится в БД по имени константы.
 */
public enum BGEntityType
{
	/** Договор. */
	CONTRACT
}
