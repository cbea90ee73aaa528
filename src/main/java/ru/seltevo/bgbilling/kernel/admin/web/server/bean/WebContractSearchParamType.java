package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

/**
 * Тип значения параметра модуля поиска договора (для редактора настройки).
 */
public enum WebContractSearchParamType
{
	STRING,
	BOOLEAN
}
