package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;

/**
 * Обработчик мастера создания договора по шаблону (класс задаётся в шаблоне): проверяет
 * введённые параметры и выбранные тарифные планы. Ошибка проверки - исключение с текстом для
 * пользователя.
 */
public interface PatternContractMasterHandler
{
	/**
	 * Проверка значений параметров договора.
	 */
	public void validateContractParameters( ContractCreateData contractCreateData )
		throws Exception;

	/**
	 * Проверка выбранных тарифных планов.
	 */
	public void validateTariffs( ContractCreateData contractCreateData )
		throws Exception;
}
