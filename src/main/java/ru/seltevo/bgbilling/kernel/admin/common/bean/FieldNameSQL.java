package ru.seltevo.bgbilling.kernel.admin.common.bean;

/**
 * Колонка результата SQL-запроса, из которой берутся договоры для групповой операции:
 * код (id) или номер (title) договора.
 */
public enum FieldNameSQL
{
	ID,
	TITLE
}
