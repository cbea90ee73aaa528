package ru.seltevo.bgbilling.kernel.contract.autopayment.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.math.BigDecimal;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Контрактный сервис управления автоплатежами
 *
 */
@WebService
@XmlSeeAlso({
	Autopayment.class,
	ContractAutopayment.class,
	ContractAutopaymentMode.class,
	ContractAutopaymentMode.ContractAutopaymentModeAuto.class,
	ContractAutopaymentMode.ContractAutopaymentModePeriodic.class
})
public interface ContractAutopaymentService {

	/**
	 * Поиск автоплатежей по условиям
	 *
	 * @param contractId идентификатор договора
	 * @param period период автоплатежа
	 * @param sort сортировка вывода
	 * @param page параметры постраничной навигации
	 * @return contractAutopayment результат поиска
	 *
	 * @throws Exception
	 */
	SearchResult<ContractAutopayment> searchContractAutopayment(
			@WebParam(name = "contractId") int contractId,
			@WebParam(name = "period") Period period,
			@WebParam(name = "sort") String [] sort,
			@WebParam(name = "page") Page page) throws Exception;

	/**
	 * Проверяет, включена ли функция автоплатежа
	 *
	 * @param contractId идентификатор договора
	 * @return contractAutopaymentEnabled результат поиска
	 *
	 * @throws Exception Ошибка обработки запроса
	 */
	boolean isEnabled(
			@WebParam(name = "contractId") int contractId) throws Exception;

	/**
	 * Изменяет состояние автоплатежей для контракта
	 *
	 * @param contractId Идентификатор договора
	 * @param enabled
	 * @return contractAutopaymentEnabled результат поиска
	 * @throws Exception Ошибка обработки запроса
	 */
	boolean setEnabled(
			@WebParam(name = "contractId") int contractId,
			@WebParam(name = "enabled") boolean enabled) throws Exception;

	/**
	 * Возвращает режимы автоплатежа для данного договора
	 *
	 * @param contractId идентификатор договора
	 * @return contractAutopaymentModeList результат поиска
	 *
	 * @throws Exception Ошибка проведения выборки
	 */
	List<ContractAutopaymentMode> contractAutopaymentModeList(
			@WebParam(name = "contractId") int contractId) throws Exception;

	/**
	 * Проверяет указанный режим автоплатежа
	 *
	 * @param contractId идентификатор договора
	 * @param autopaymentMode режим автоплатежа
	 *
	 * @throws Exception Ошибка проведения проверки
	 */
	void contractAutopaymentModeCheck(
			@WebParam(name = "contractId") int contractId,
			@WebParam(name = "autopaymentMode") ContractAutopaymentMode autopaymentMode) throws Exception;

	/**
	 * Возвращает список автоплатежей
	 *
	 * @param contractId идентификатор договора
	 * @param period период автоплатежа
	 * @param sort сортировка вывода
	 * @param page параметры постраничной навигации
	 * @return autopaymentSearch результат поиска
	 *
	 * @throws Exception Ошибка проведения выборки
	 */
	SearchResult<Autopayment> autopaymentSearch(
			@WebParam(name = "contractId") int contractId,
			@WebParam(name = "period") Period period,
			@WebParam(name = "sort") String [] sort,
			@WebParam(name = "page") Page page) throws Exception;

	/**
	 * Вызов автоплатежа
	 *
	 * @param contractId идентификатор договора
	 * @param amount сумма платежа
	 *
	 * @throws Exception
	 */
	void autopaymentInvoke(
			@WebParam(name = "contractId") int contractId,
			@WebParam(name = "amount") BigDecimal amount) throws Exception;
}
