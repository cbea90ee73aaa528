package ru.seltevo.bgbilling.kernel.update.common.bean;

/**
 * Состояние единицы обновления (отбор в списке обновлений).
 */
public enum UpdaterUnitState
{
	ALL,
	NEW,
	DONE,
	ERROR
}
