package ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean;

/**
 * Тип элемента панели (dashboard) личного кабинета.
 */
public enum DashboardItemType
{
	/** Страница. */
	PAGE,
	/** Папка с вложенными элементами. */
	FOLDER,
	/** Ссылка. */
	LINK,
	/** Мастер-помощник. */
	ASSISTANT_MASTER
}
