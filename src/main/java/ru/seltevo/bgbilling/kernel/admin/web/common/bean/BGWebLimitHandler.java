package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

import java.util.List;

import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Обработчик управления лимитом договора из личного кабинета: описывает свои общие параметры и
 * параметры группы договоров (ключ группы задаётся в настройке).
 */
public interface BGWebLimitHandler
{
	/**
	 * Общие параметры обработчика со значениями по умолчанию.
	 */
	public List<BGHandlerParameter> getGeneralParameters();

	/**
	 * Параметры группы договоров с ключом groupKey со значениями по умолчанию.
	 */
	public List<BGHandlerParameter> getGroupParameters( String groupKey );
}
