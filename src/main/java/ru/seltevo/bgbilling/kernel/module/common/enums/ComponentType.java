package ru.seltevo.bgbilling.kernel.module.common.enums;

/**
 * Тип устанавливаемого компонента (в БД хранится имя в нижнем регистре: module, plugin).
 */
public enum ComponentType
{
	MODULE,
	PLUGIN
}
